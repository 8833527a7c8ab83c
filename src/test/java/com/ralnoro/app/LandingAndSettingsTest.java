/*
 * Robolectric tests of the landing screen and the sending-settings screen. The first builds
 * MainActivity and checks that the pager holds four slide fragments in order, that the circle
 * indicator is bound to that same pager, and the two button labels. The second sets the age slider
 * and gender spinner, applies them, and reads the stored filters. It then opens the screen again,
 * checks that the saved gender is shown, and resets the filters to their defaults.
 */
package com.ralnoro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.parse.ParseReset;
import com.ralnoro.app.presentation.PresentationSlideFourFragment;
import com.ralnoro.app.presentation.PresentationSlideOneFragment;
import com.ralnoro.app.presentation.PresentationSlideThreeFragment;
import com.ralnoro.app.presentation.PresentationSlideTwoFragment;
import com.viewpagerindicator.CirclePageIndicator;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import io.apptik.widget.MultiSlider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import android.support.v4.app.FragmentPagerAdapter;

@RunWith(RobolectricTestRunner.class)
public class LandingAndSettingsTest {

    @After
    public void resetParse() {
        // Runs after each test in this class, pass or fail, and is where Parse state built up by
        // the test gets reset.
        ParseReset.reset();
    }

    @Test
    public void landingShowsFourSlidesAndBothButtons() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        FragmentPagerAdapter adapter = (FragmentPagerAdapter) pager.getAdapter();
        assertEquals(4, adapter.getCount());
        assertTrue(adapter.getItem(0) instanceof PresentationSlideOneFragment);
        assertTrue(adapter.getItem(1) instanceof PresentationSlideTwoFragment);
        assertTrue(adapter.getItem(2) instanceof PresentationSlideThreeFragment);
        assertTrue(adapter.getItem(3) instanceof PresentationSlideFourFragment);
        // The indicator keeps its pager in a private field, so it is read by reflection; equality
        // means the indicator was attached to this exact pager instance.
        assertEquals(pager, getField(activity.findViewById(R.id.titles)));
        assertEquals("Sign in", ((TextView) activity.findViewById(R.id.btnSignIn)).getText().toString());
        assertEquals("Sign up", ((TextView) activity.findViewById(R.id.btnSignUp)).getText().toString());
    }

    /**
     * Reads CirclePageIndicator's private mViewPager. If the field is missing or inaccessible, the
     * reflection error is rethrown as an AssertionError, so the test fails instead of erroring.
     */
    private static Object getField(Object indicator) {
        try {
            java.lang.reflect.Field f = CirclePageIndicator.class.getDeclaredField("mViewPager");
            f.setAccessible(true);
            return f.get(indicator);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void sendingSettingsApplyThenReset() {
        SendingSettingsActivity activity = Robolectric.buildActivity(SendingSettingsActivity.class).setup().get();
        MultiSlider slider = (MultiSlider) activity.findViewById(R.id.age_slider);
        // The label is checked right after both thumbs are set, with no looper idling, so the
        // activity must update the range text synchronously from the slider's change events.
        slider.getThumb(0).setValue(20);
        slider.getThumb(1).setValue(30);
        assertEquals("Between 20 and 30 years old", ((TextView) activity.findViewById(R.id.age_between)).getText().toString());

        MaterialBetterSpinner spinner = (MaterialBetterSpinner) activity.findViewById(R.id.gender_spinner);
        // The dropdown is shown and the looper idled so the popup list exists before row 2 is
        // selected; performCompletion then commits that row as the text.
        spinner.showDropDown();
        ShadowLooper.idleMainLooper();
        spinner.setListSelection(2);
        spinner.performCompletion();
        ShadowLooper.idleMainLooper();
        assertEquals("Women", spinner.getText().toString());

        activity.findViewById(R.id.apply_filters_btn).performClick();
        // Applying closes the screen, and the stored values follow: row 2 ("Women") is stored as
        // gender 2, and the ages as 20 and 30. A default of -1 tells a missing key apart from a
        // real 0.
        assertTrue(activity.isFinishing());
        SharedPreferences prefs = activity.getSharedPreferences("shotouspref", 0);
        assertEquals(2, prefs.getInt("filter_gender", -1));
        assertEquals(20, prefs.getInt("filter_age_min", -1));
        assertEquals(30, prefs.getInt("filter_age_max", -1));
        assertTrue(prefs.getBoolean("filter_just_saved", false));

        // A fresh instance must read the saved gender back from the same preferences and show
        // "Women" without any user input.
        SendingSettingsActivity again = Robolectric.buildActivity(SendingSettingsActivity.class).setup().get();
        assertEquals("Women", ((TextView) again.findViewById(R.id.gender_spinner)).getText().toString());
        again.findViewById(R.id.reset_filters_btn).performClick();
        // The earlier prefs handle sees the reset because it is the same named preferences file.
        // The defaults are gender 0 and ages 13 to 99, the same range that sign-up enforces.
        assertEquals(0, prefs.getInt("filter_gender", -1));
        assertEquals(13, prefs.getInt("filter_age_min", -1));
        assertEquals(99, prefs.getInt("filter_age_max", -1));
        assertTrue(prefs.getBoolean("filter_just_reset", false));
    }
}
