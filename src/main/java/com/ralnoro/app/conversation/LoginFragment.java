/*
 * Shows a username and password form, checks both lengths locally, then signs in with Parse in the
 * background. On success, the Parse installation is linked to the user and the app opens the home
 * screen in a fresh task. On failure, an error dialog tells whether the credentials or the
 * connection failed. A progress dialog created along with the view covers the screen while sign-in
 * is pending.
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

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.ralnoro.app.HomeActivity;
import com.ralnoro.app.R;

public class LoginFragment extends Fragment{

    /**
     * Created in onCreateView, so showLoading and hideLoading only work once the view has been
     * built.
     */
    private SweetAlertDialog progressDialog;
    private EditText usernameInput, passwordInput;
    private Button loginButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.fragment_login, container, false);

        progressDialog = new SweetAlertDialog(this.getContext(),SweetAlertDialog.PROGRESS_TYPE);

        usernameInput = (EditText)rootView.findViewById(R.id.input_login);
        passwordInput = (EditText)rootView.findViewById(R.id.input_password);

        loginButton = (Button)rootView.findViewById(R.id.btnSignIn);

        loginButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){

                String errorMessage = "";
                final String username = usernameInput.getText().toString();
                String password = passwordInput.getText().toString();


                // Lengths below 4 fail and exactly 4 passes: "abc" is rejected and "abcd" is
                // accepted. The password is checked only after the username passes, so at most one
                // message is shown.
                if(username.length()<4){
                    errorMessage = "Username must be greater than 4 characters!";
                }else{
                    if(password.length()<4){
                        errorMessage = "Password must be greater than 4 characters!";
                    }
                }

                // An empty message means both checks passed; otherwise an error dialog shows and
                // no request is sent.
                if(errorMessage.length()>0) {
                    SweetAlertDialog pDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE);
                    pDialog.setTitleText("Oops...")
                            .setContentText(errorMessage)
                            .show();
                }else{
                    showLoading();
                    // The callback runs later, so the loading dialog is shown before the call and
                    // dismissed in both of its branches.
                    ParseUser.logInInBackground(username, password,
                            new LogInCallback() {
                                public void done(ParseUser user, ParseException e) {
                                    if (user != null) {//login

                                        // Stores the user on this device's installation record;
                                        // the save is not awaited before moving to the home
                                        // screen.
                                        ParseInstallation pInstallation = ParseInstallation.getCurrentInstallation();
                                        pInstallation.put("user", user);
                                        pInstallation.saveInBackground();

                                        hideLoading();
                                        Intent myIntent = new Intent(getActivity(), HomeActivity.class);
                                        // NEW_TASK together with CLEAR_TASK removes this and any
                                        // earlier activities, so pressing back from home does not
                                        // return to the login form.
                                        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                        startActivity(myIntent);
                                    } else {

                                        // Only the server's "not found" answer means wrong
                                        // credentials; a network or server error says so.
                                        SweetAlertDialog pDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE);
                                        // If e is null and no user came back, the
                                        // wrong-credentials text is shown.
                                        pDialog.setTitleText("Oops...")
                                                .setContentText(e != null && e.getCode() != ParseException.OBJECT_NOT_FOUND
                                                        ? "We couldn't sign you in for the moment. Please try again later!"
                                                        : "Wrong username or password!")
                                                .show();
                                        hideLoading();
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

        return;
    }

    private void hideLoading(){

        progressDialog.dismiss();

    }
}
