package com.ralnoro.app.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.ralnoro.app.presentation.PresentationSlideFourFragment;
import com.ralnoro.app.presentation.PresentationSlideOneFragment;
import com.ralnoro.app.presentation.PresentationSlideThreeFragment;
import com.ralnoro.app.presentation.PresentationSlideTwoFragment;

public class TabPagerAdapter extends FragmentPagerAdapter
  {

    /**
     * Adapter of the ViewPager
     */
    public TabPagerAdapter(FragmentManager fm)
      {
        super(fm);
      }

    /**
     * Get the selected fragment page by its position
     *
     * @param index -the fragment position
     * @return the fragment selected
     */
    @Override
    public Fragment getItem(int index)
      {

        // Positions 0 to 2 map to the first three slides; 3 and any other value give slide four.
        switch (index)
          {
            case 0:
              return new PresentationSlideOneFragment();
            case 1:
              return new PresentationSlideTwoFragment();
            case 2:
              return new PresentationSlideThreeFragment();
            default:
              return new PresentationSlideFourFragment();
          }
      }

    /**
     * Get the number of pages/Fragments
     *
     * @return the number of pages/Fragments
     */
    @Override
    public int getCount()
      {
        // Must match the pages in the switch above; a larger count repeats slide four and a
        // smaller one leaves later slides unreachable.
        return 4;
      }

  }
