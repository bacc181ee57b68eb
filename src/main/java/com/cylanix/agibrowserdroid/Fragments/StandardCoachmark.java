/*
 * Shows five full-screen coachmark images as a swipeable ViewPager slideshow, with a radio group
 * marking the current page. newInstance sets up the fields, and onCreateView inflates the layout
 * once. It builds one ImageView per drawable into two parallel lists and hands them to the inner
 * PagerAdapter, which loads each image the first time its page is shown. The fragment is also the
 * pager's page-change listener and checks the radio button whose index matches the selected page.
 * onAttach titles the action bar from the navigation node and keeps the activity as navigation
 * callbacks until onDetach clears them.
 */
package com.cylanix.agibrowserdroid.Fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.cylanix.agibrowserdroid.MainActivity;
import com.cylanix.agibrowserdroid.R;
import com.cylanix.agibrowserdroid.navigation.NavigationCallbacks;
import com.cylanix.agibrowserdroid.navigation.Node;

import java.util.ArrayList;
import java.util.List;

public class StandardCoachmark extends CityFragment implements ViewPager.OnPageChangeListener {
    /**
     * Parallel lists: the view at index i displays the drawable resource at index i of
     * sliderDrawables, so both must stay the same length.
     */
    private List<ImageView> sliderImages;
    private List<Integer> sliderDrawables;

    /**
     * The lists are created here rather than at declaration, and onCreateView adds to them without
     * a null check, so instances should come from this factory.
     */
    public static StandardCoachmark newInstance(Node navigationNode, Integer id) {
        StandardCoachmark fragment = new StandardCoachmark();
        fragment.navigationNode = navigationNode;
        fragment.sliderImages = new ArrayList<>();
        fragment.sliderDrawables = new ArrayList<>();
        fragment.id = id;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View child;

        // Reusing the cached rootView means the image lists are filled only once, so they hold
        // exactly five entries even if the view is requested again.
        if (rootView != null) {
            child = rootView;
        } else {
            child = inflater.inflate(R.layout.fragment_standard_coachmark, container, false);
            rootView = child;

            // Only the drawable resource id is recorded here; the bitmap is set later by the
            // adapter when the page is first instantiated.
            ImageView imgOne = new ImageView(child.getContext());
            imgOne.setLayoutParams(
                    new ViewGroup.
                            LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                    )
            );
            imgOne.setScaleType(ImageView.ScaleType.FIT_XY);
            sliderDrawables.add(R.drawable.coachmark_1);
            sliderImages.add(imgOne);
            ImageView imgTwo = new ImageView(child.getContext());

            imgTwo.setLayoutParams(
                    new ViewGroup.
                            LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                    )
            );
            imgTwo.setScaleType(ImageView.ScaleType.FIT_XY);
            sliderDrawables.add(R.drawable.coachmark_2);
            sliderImages.add(imgTwo);

            ImageView imgThree = new ImageView(child.getContext());
            imgThree.setLayoutParams(
                    new ViewGroup.
                            LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                    )
            );
            imgThree.setScaleType(ImageView.ScaleType.FIT_XY);
            sliderDrawables.add(R.drawable.coachmark_3);
            sliderImages.add(imgThree);

            ImageView imgFour = new ImageView(child.getContext());
            imgFour.setLayoutParams(
                    new ViewGroup.
                            LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                    )
            );
            imgFour.setScaleType(ImageView.ScaleType.FIT_XY);
            sliderDrawables.add(R.drawable.coachmark_4);
            sliderImages.add(imgFour);

            ImageView imgFive = new ImageView(child.getContext());
            imgFive.setLayoutParams(
                    new ViewGroup.
                            LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                    )
            );
            imgFive.setScaleType(ImageView.ScaleType.FIT_XY);
            sliderDrawables.add(R.drawable.coachmark_5);
            sliderImages.add(imgFive);

            // The adapter's page count is sliderImages.size(), five after the steps above.
            ViewPager coachmarkScrollView = (ViewPager) child.findViewById(R.id.coachmarks_scroll_view);
            coachmarkScrollView.setAdapter(new SlideshowPageAdapter());
            coachmarkScrollView.setOnPageChangeListener(this);
            // Selecting page 0 by hand checks the first radio button, so the indicator matches the
            // pager as soon as it appears.
            onPageSelected(0);

        }

        return child;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).getSupportActionBar().setTitle(navigationNode.getTitle());
        try {
            // A host that is not a NavigationCallbacks fails here, and the exception is rethrown
            // with an explanatory message.
            mCallbacks = (NavigationCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        Log.d("CITYDEBUG", "Current Page: " + position);
        // Page position is used directly as the child index, so rdg_marks needs a RadioButton for
        // each of the five pages.
        RadioGroup rgrp = (RadioGroup) rootView.findViewById(R.id.rdg_marks);
        RadioButton rbt = (RadioButton) rgrp.getChildAt(position);
        rbt.setChecked(true);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private class SlideshowPageAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The same ImageView instance is returned as the page key, which isViewFromObject
            // matches by identity.
            container.addView(sliderImages.get(position));
            ImageView si = sliderImages.get(position);
            // A page that was destroyed and rebuilt keeps its earlier drawable, so the resource is
            // decoded only once per image.
            if (si.getDrawable() == null) {
                si.setImageResource(sliderDrawables.get(position));
            }
            return sliderImages.get(position);
        }

        @Override
        public int getCount() {
            return sliderImages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; the ImageView and its drawable stay in sliderImages for
            // reuse by instantiateItem.
            container.removeView((ImageView) object);
        }
    }
}
