/*
 * Edits a gender filter and an age range kept in the private shared preferences file
 * "shotouspref", then closes the host activity on apply or reset. Stored values are loaded into
 * fields when the view is built. The spinner and the two-thumb slider update those fields as the
 * user changes them, and only the apply button writes them back. Reset writes the defaults
 * instead. Each path also sets its own flag, filter_just_saved or filter_just_reset, to true
 * before finishing.
 */
package com.ralnoro.app.conversation;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.joanzapata.iconify.widget.IconButton;
import com.ralnoro.app.R;
import com.ralnoro.app.Views.CustomFontTextView;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import io.apptik.widget.MultiSlider;

public class SendingSettingsFragment extends Fragment{

    private IconButton applyButton;
    private CustomFontTextView resetButton;
    private MultiSlider ageSlider;
    private TextView ageRangeLabel;
    private LinearLayout purchasedLayout;
    private MaterialBetterSpinner genderSpinner;
    /**
     * Gender is coded 0 for both, 1 for men and 2 for women; the ages default to 13 and 99, which
     * are also the slider's bounds.
     */
    private int genderFilter, maxAge, minAge;
    private SharedPreferences prefs;
    /**
     * One editor is shared by both buttons; commit writes synchronously before the activity
     * finishes.
     */
    private SharedPreferences.Editor prefsEditor;
    private SweetAlertDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.fragment_sending_settings_presentation, container, false);

        prefs = this.getActivity().getSharedPreferences("shotouspref", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        minAge = prefs.getInt("filter_age_min",13);
        maxAge = prefs.getInt("filter_age_max",99);
        genderFilter = prefs.getInt("filter_gender",0);

        purchasedLayout = (LinearLayout)rootView.findViewById(R.id.layout_purchased);

        genderSpinner = (MaterialBetterSpinner) rootView.findViewById(R.id.gender_spinner);

        // Maps the stored code back to a label; any value other than 0 or 1 shows "Women".
        if(genderFilter == 0){
            genderSpinner.setText("Men and Women");
        }else{
            if(genderFilter == 1){
                genderSpinner.setText("Men");
            }else{
                genderSpinner.setText("Women");
            }
        }

        // Added after the initial setText, so it reacts only to later text changes, such as a
        // dropdown pick.
        genderSpinner.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any text that is neither of the first two labels becomes code 2.
                String currentText = s.toString();
                if(currentText.equals("Men and Women")){
                    genderFilter = 0;
                }else{
                    if(currentText.equals("Men")){
                        genderFilter = 1;
                    }else{
                        genderFilter = 2;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Uses the item position as the code, so the order of gender_filter_array has to line up
        // with 0, 1 and 2.
        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                genderFilter = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        resetButton = (CustomFontTextView) rootView.findViewById(R.id.reset_filters_btn);
        resetButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // save resettings
                prefsEditor.putInt("filter_gender", 0);
                prefsEditor.putInt("filter_age_min", 13);
                prefsEditor.putInt("filter_age_max", 99);

                prefsEditor.putBoolean("filter_just_reset", true);

                // commit blocks until the values are written, so they are stored before finish
                // runs.
                prefsEditor.commit();

                getActivity().finish();
            }
        });
        ageRangeLabel = (TextView)rootView.findViewById(R.id.age_between);
        // age_between is a format string that takes the minimum and then the maximum age, for
        // example 18 and 35.
        ageRangeLabel.setText(getActivity().getString(R.string.age_between, minAge, maxAge));

        ageSlider = (MultiSlider)rootView.findViewById(R.id.age_slider);

        // Thumb 0 holds the minimum age and thumb 1 the maximum; the listener below relies on that
        // index order.
        ageSlider.getThumb(0).setValue(minAge);
        ageSlider.getThumb(1).setValue(maxAge);

        // The range 13 to 99 matches the defaults used when nothing is stored and when reset is
        // pressed.
        ageSlider.setMin(13);
        ageSlider.setMax(99);

        ageSlider.setOnThumbValueChangeListener(
                new MultiSlider.OnThumbValueChangeListener() {
                    @Override
                    public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb multiSliderThumb, int thumbIndex, int value) {
                        // Index 0 is the lower thumb and any other index is treated as the upper
                        // one; for example, moving thumb 0 to 21 with a maximum of 60 shows 21 and
                        // 60.
                        if (thumbIndex == 0) {
                            minAge = value;
                        }else{
                            maxAge = value;
                        }
                        ageRangeLabel.setText(getActivity().getString(R.string.age_between, minAge, maxAge));
                    }
                });

        applyButton = (IconButton) rootView.findViewById(R.id.apply_filters_btn);
        applyButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // save filters
                prefsEditor.putInt("filter_gender", genderFilter);
                prefsEditor.putInt("filter_age_min", minAge);
                prefsEditor.putInt("filter_age_max", maxAge);

                prefsEditor.putBoolean("filter_just_saved", true);

                prefsEditor.commit();

                getActivity().finish();
            }
        });

        String[] genderArray = getResources().getStringArray(R.array.gender_filter_array);

        // The dropdown items come from the resource array, while the text watcher compares fixed
        // strings, so the two must match for labels to map to the right code.
        ArrayAdapter<String> adapterGender = new ArrayAdapter<>(this.getContext(), android.R.layout.simple_dropdown_item_1line, genderArray);

        genderSpinner.setAdapter(adapterGender);

        progressDialog = new SweetAlertDialog(this.getContext(),SweetAlertDialog.PROGRESS_TYPE);

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }


    @Override
    public void onDestroy() {
        super.onDestroy();

    }
}
