/*
 * Sign-up form. On a tap, it checks the username, password, gender and age in that order and shows
 * the first problem in an error dialog. If every check passes, it signs the user up through Parse
 * with gender and age fields. On success, it links the device installation to the new user and
 * opens the home screen as a fresh task; on failure, it shows the server's message. A progress
 * dialog covers the network call.
 */
package com.ralnoro.app.conversation;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.SignUpCallback;
import com.ralnoro.app.HomeActivity;
import com.ralnoro.app.R;

/**
 * Sign-up screen. It checks the input locally, then signs up through Parse with the gender and
 * age that the sending filter matches, and opens the home screen on success.
 */
public class SignUpFragment extends Fragment{

    private SweetAlertDialog progressDialog;
    private EditText usernameInput, passwordInput, ageInput;
    private RadioGroup genderGroup;
    private Button signUpButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.fragment_sign_up, container, false);

        // Created with each view and reused by showLoading and hideLoading.
        progressDialog = new SweetAlertDialog(this.getContext(),SweetAlertDialog.PROGRESS_TYPE);

        usernameInput = (EditText)rootView.findViewById(R.id.input_login);
        passwordInput = (EditText)rootView.findViewById(R.id.input_password);
        ageInput = (EditText)rootView.findViewById(R.id.input_age);
        genderGroup = (RadioGroup)rootView.findViewById(R.id.gender_group);

        signUpButton = (Button)rootView.findViewById(R.id.btnSignUp);

        signUpButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){

                String errorMessage = "";
                String username = usernameInput.getText().toString();
                String password = passwordInput.getText().toString();
                String ageText = ageInput.getText().toString();
                // Gender codes are 1 for a man and 2 for a woman, as the sending filter reads them.
                int gender = genderGroup.getCheckedRadioButtonId() == R.id.gender_man ? 1
                        : genderGroup.getCheckedRadioButtonId() == R.id.gender_woman ? 2 : 0;
                // The pattern allows only one to three digits, so parseInt cannot throw. Input
                // such as "abc", "" or "1000" becomes 0 and fails the age check, while "150"
                // parses and fails it as well.
                int age = ageText.matches("\\d{1,3}") ? Integer.parseInt(ageText) : 0;

                // The else-if chain stops at the first failing check, so only one message shows at
                // a time.
                if(username.length()<4){
                    errorMessage = "Username must be greater than 4 characters!";
                }else if(password.length()<4){
                    errorMessage = "Password must be greater than 4 characters!";
                }else if(gender == 0){
                    errorMessage = "Please choose your gender!";
                }else if(age<13 || age>99){
                    // The sending filter's range.
                    errorMessage = "Your age must be between 13 and 99!";
                }

                // An empty message means every check passed.
                if(errorMessage.length()>0) {
                    SweetAlertDialog pDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE);
                    pDialog.setTitleText("Oops...")
                            .setContentText(errorMessage)
                            .show();
                }else{
                    showLoading();
                    final ParseUser user = new ParseUser();
                    user.setUsername(username);
                    user.setPassword(password);
                    user.put("gender", gender);
                    user.put("age", age);
                    user.signUpInBackground(new SignUpCallback() {
                        public void done(ParseException e) {
                            // Dismissed before either branch, so the progress dialog never stays
                            // up after the server answers.
                            hideLoading();
                            if (e == null) {
                                // Stores the new user on this device's installation; the save runs
                                // in the background and is not awaited.
                                ParseInstallation pInstallation = ParseInstallation.getCurrentInstallation();
                                pInstallation.put("user", user);
                                pInstallation.saveInBackground();

                                Intent myIntent = new Intent(getActivity(), HomeActivity.class);
                                // Clearing the task means Back from the home screen does not
                                // return to the sign-up form.
                                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(myIntent);
                            } else {
                                SweetAlertDialog pDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE);
                                pDialog.setTitleText("Oops...")
                                        .setContentText(e.getMessage())
                                        .show();
                            }
                        }
                    });
                }
            }
        });

        return rootView;
    }

    private void showLoading() {
        progressDialog.getProgressHelper().setBarColor(ContextCompat.getColor(this.getContext(), R.color.colorAccent));
        progressDialog.setTitleText("Loading");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void hideLoading(){

        progressDialog.dismiss();

    }
}
