/*
 * Shows a gallery whose image URLs come from a comma-separated "galleria" column read with the
 * navigation node's query. The images appear first as a grid of thumbnails and, after a tap, as a
 * full-screen pager. onCreateView builds one ImageView per URL and starts downloading only the
 * first image. Each OnAsyncCallback stores the bitmap, fills the matching pager image and starts
 * the next download, so downloads run one after another. The grid gets its adapter only when the
 * last image arrives; tapping a grid cell opens the pager in full screen, and tapping a pager
 * image goes back.
 */
package com.cylanix.agibrowserdroid.Fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.cylanix.agibrowserdroid.Adapters.ImageAdapter;
import com.cylanix.agibrowserdroid.Helpers.AsyncCallback;
import com.cylanix.agibrowserdroid.Helpers.AsyncImageDownloader;
import com.cylanix.agibrowserdroid.Helpers.SqliteHelper;
import com.cylanix.agibrowserdroid.R;
import com.cylanix.agibrowserdroid.navigation.NavigationCallbacks;
import com.cylanix.agibrowserdroid.navigation.Node;

import java.util.ArrayList;
import java.util.List;

public class StandardGallery extends CityFragment implements AsyncCallback, AdapterView.OnItemClickListener, View.OnClickListener{


    /**
     * Each download gets its own downloader: a new one is created in onCreateView for the first
     * URL and in OnAsyncCallback for each later URL.
     */
    private AsyncImageDownloader imageDownloader;
    private List<String> galleryUrls;
    private List<Bitmap> galleryBitmaps;
    /**
     * Counts finished downloads and is also the index of the next URL to fetch and of the
     * ImageView the next result fills.
     */
    private int imagesDownloaded = 0;
    /**
     * Holds one ImageView per URL, in URL order, created before any download. These are the
     * pager's pages and are filled in later as the bitmaps arrive.
     */
    private List<ImageView> sliderImages;

    /**
     * The three lists are created only here, so the fragment has to be obtained through this
     * method rather than the constructor.
     */
    public static StandardGallery newInstance(Node navigationNode, Integer id)
    {
        StandardGallery f = new StandardGallery();
        f.navigationNode = navigationNode;
        f.id = id;
        f.galleryUrls = new ArrayList<>();
        f.galleryBitmaps = new ArrayList<>();
        f.sliderImages = new ArrayList<>();
        return f;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                    Bundle savedInstanceState) {

        // The view is built once and then reused: building it again would add every image to the
        // lists a second time.
        if (rootView != null) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_standard_gallery, container, false);

        // The background is a drawable resource name taken from the node. A name that resolves to
        // no resource is logged and the layout's own background stays.
        if (navigationNode.getBackground() != null && !navigationNode.getBackground().trim().equals("")) {

            ImageView backgroundImageView = (ImageView) rootView.findViewById(R.id.fragment_background);
            Resources resources = getResources();
            try {
                final int resId = resources.getIdentifier(navigationNode.getBackground(), "drawable",
                        getActivity().getPackageName());
                backgroundImageView.setImageDrawable(resources.getDrawable(resId));
            } catch (Resources.NotFoundException nfe) {
                Log.e(getClass().getName(), "Not Found: " + navigationNode.getBackground());
            }
        }


        // If the query returns several rows, the loop keeps only the last row's value; with no
        // rows the string stays empty.
        String galleryString = "";

        String query = navigationNode.getQuery().replace("[ID]",Integer.toString(id));
        Cursor cursor = SqliteHelper.getInstance().query(query);

        while (cursor.moveToNext()) {

             galleryString = SqliteHelper.getInstance().getDbString(cursor,"galleria");

        }
        cursor.close();

        // With an empty value no download starts, the pager gets zero pages and the grid is never
        // given an adapter.
        if (galleryString.trim().length() > 0)
        {
            imageDownloader = new AsyncImageDownloader(this,rootView.getContext());
            String[] galleryItems = galleryString.split(",");

            for (String galleryItem : galleryItems) {
                // Spaces are percent-encoded before parsing, for example "my photo.jpg" becomes
                // "my%20photo.jpg".
                galleryUrls.add(galleryItem.replaceAll(" ", "%20"));


                    ImageView image = new ImageView(rootView.getContext());
                        image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                        image.setScaleType(ImageView.ScaleType.FIT_XY);
                        sliderImages.add(image);
                        image.setOnClickListener(this);

            }
            // Only the first URL is fetched here; every later one is started from OnAsyncCallback
            // when the previous download finishes.
            imageDownloader.execute(Uri.parse(galleryUrls.get(0)));

        }
        // The pager is attached before any bitmap exists, so its pages start as empty ImageViews
        // that fill in as downloads complete.
        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.gallery_carousel);
        viewPager.setAdapter(new SlideshowPageAdapter());



        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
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

    /**
     * Runs once per finished download, with the downloaded Bitmap as the result, and relies on
     * results arriving in the same order the URLs were requested.
     */
    @Override
    public void OnAsyncCallback(Object caller, Object asyncResult) {

        Bitmap origBitmap = (Bitmap)asyncResult;

        // The unrotated bitmap goes to the grid's list, while the pager image receives a rotated
        // copy.
        galleryBitmaps.add(origBitmap);

        ImageView iv = sliderImages.get(imagesDownloaded);
        Matrix matrix = new Matrix();
        // A 90 degree rotation swaps width and height, so an 800x600 download shows as 600x800 in
        // the pager.
        matrix.setRotate(90);
        Bitmap rotBitmap = Bitmap.createBitmap(origBitmap, 0, 0, origBitmap.getWidth(), origBitmap.getHeight(), matrix, true);
        iv.setImageBitmap(rotBitmap);

        imagesDownloaded++;

        // With three URLs: after the first result the counter is 1, so URL index 1 is fetched.
        // After the third it is 3, no longer below the size, so the grid is filled with all three
        // bitmaps.
        if (imagesDownloaded < galleryUrls.size()) {
            imageDownloader = new AsyncImageDownloader(this,rootView.getContext());
            imageDownloader.execute(Uri.parse(galleryUrls.get(imagesDownloaded)));
        }
        else
        {
            GridView gridview = (GridView) rootView.findViewById(R.id.gallery_grid);
            gridview.setAdapter(new ImageAdapter(rootView.getContext(),R.layout.gallery_badge, R.id.gallery_badge_image,galleryBitmaps));
            gridview.setOnItemClickListener(this);
        }
    }

    /**
     * Grid positions match pager indexes because both the bitmap list and the ImageView list
     * follow URL order.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {


        Log.d("CITYDEBUG","Posion: " + position);
        ((GridView)rootView.findViewById(R.id.gallery_grid)).setVisibility(View.INVISIBLE);
        ((ViewPager)rootView.findViewById(R.id.gallery_carousel)).setVisibility(View.VISIBLE);
        ((ViewPager)rootView.findViewById(R.id.gallery_carousel)).setCurrentItem(position, false);
        // The fullscreen flag is added to the window's existing flags with OR, so the other window
        // flags are kept.
        WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getActivity().getWindow().setAttributes(attrs);
        ((ActionBarActivity) getActivity()).getSupportActionBar().hide();
    }

    @Override
    public void onClick(View v) {
        ((ViewPager)rootView.findViewById(R.id.gallery_carousel)).setVisibility(View.INVISIBLE);
        ((GridView)rootView.findViewById(R.id.gallery_grid)).setVisibility(View.VISIBLE);
        WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
        // Clears only the fullscreen flag, undoing onItemClick; the click listener was set on
        // every pager image in onCreateView.
        attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getActivity().getWindow().setAttributes(attrs);
        ((ActionBarActivity) getActivity()).getSupportActionBar().show();
    }

    /**
     * Serves the prebuilt ImageViews as pages instead of creating views, so a page destroyed and
     * instantiated again is the same ImageView object.
     */
    private class SlideshowPageAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position){
            // The returned object is the view itself, which is why isViewFromObject can compare by
            // identity.
            container.addView(sliderImages.get(position));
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
        public void destroyItem (ViewGroup container, int position, Object object) {
            container.removeView((ImageView)object);
        }

    }

    /**
     * Turns horizontal paging into vertical movement: at position 0.5 a page is shifted back by
     * half its width, cancelling the sideways slide, and moved down by half its height.
     */
    private class VerticalPageTransformer implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View view, float position) {

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 1) { // [-1,1]
                // Pages within one position of the centre stay fully visible; the pages beyond
                // that are hidden by setting alpha to 0.
                view.setAlpha(1);

                // Counteract the default slide transition
                view.setTranslationX(view.getWidth() * -position);

                //set Y position to swipe in from top
                float yPosition = position * view.getHeight();
                view.setTranslationY(yPosition);

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }

}
}
