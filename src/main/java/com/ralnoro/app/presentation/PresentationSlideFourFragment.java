/*
 * Inflates the fixed layout for presentation slide 4 and returns it without attaching it to the
 * container; the fragment has no state or logic of its own.
 */
package com.ralnoro.app.presentation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnoro.app.R;

public class PresentationSlideFourFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(
                R.layout.fragment_presentation_pager_slide_4, container, false);
    }
}
