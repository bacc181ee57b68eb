/*
 * Shows the detail page of one place read from SQLite. The page has an HTML description in a
 * WebView, an image gallery, a text-to-speech reader, contact rows that open other apps, a
 * timeline and, on tablets, a map of every point with the current one highlighted. onCreateView
 * inflates the layout and treats the layout as a tablet one when it contains a map view. It then
 * wires that layout's listeners and calls loadData, which fills every view from the navigation
 * node's query. Marker clicks call loadData again with another id, and OnAsyncCallback replaces
 * only the description, gallery and speech text with a row from the localized toi table. Gallery
 * images are cached in the private "images" folder under the names built by storedFileName, and
 * ImageDownloader fetches any image that is missing.
 */
package com.cylanix.agibrowserdroid.Fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cylanix.agibrowserdroid.Helpers.AsyncCallback;
import com.cylanix.agibrowserdroid.Helpers.SqliteHelper;
import com.cylanix.agibrowserdroid.MainActivity;
import com.cylanix.agibrowserdroid.R;
import com.cylanix.agibrowserdroid.navigation.NavigationCallbacks;
import com.cylanix.agibrowserdroid.navigation.Node;
import com.cylanix.agibrowserdroid.timeline.TimeLine;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class RtmDetail extends CityFragment implements AsyncCallback, View.OnTouchListener, View.OnClickListener, TextToSpeech.OnInitListener, ViewPager.OnPageChangeListener, OnMapReadyCallback, GoogleMap.OnMarkerClickListener  {

    // Members
    private boolean isTablet = false;
    /**
     * Text spoken by the synth button. loadData sets it from the row and OnAsyncCallback replaces
     * it, while the speech engine itself stays the one created by loadData.
     */
    private String synthText;
    private WebViewClient innerWebClient;
    /**
     * Pages of the phone ViewPager, read directly by SlideshowPageAdapter; setGallery rebuilds it
     * on every load.
     */
    private List<ImageView> sliderImages;
    private SlideshowPageAdapter slideshowPageAdapter;
    private Button synthButton;
    private TextToSpeech textToSpeech;
    /**
     * Assigned only on tablets, where the layout contains the map view.
     */
    private MapView mapView;
    /**
     * Name from the last row loadData read, used as the action bar title.
     */
    private String detailName = "";
    /**
     * Set in onCreateView; ImageDownloader writes its files here, so it must be set before any
     * download starts.
     */
    private File imagesFolder;
    private String pathSeparator = "/";
    private GoogleMap map;
    /**
     * Maps a map marker's id string to the POI id it stands for; onMapReady fills it and
     * onMarkerClick and updateMap read it.
     */
    private HashMap<String, Integer> markerIds = new HashMap<String, Integer>();
    private ArrayList<Marker> markers = new ArrayList<Marker>();
    /**
     * Suffix added to table names: "" for English, otherwise "_" plus the language code, so "it"
     * gives "_it" and the table app_city_toi_it.
     */
    private String localeString = ""; // Language
    /**
     * Swipe state for the tablet strip: 0 means no start point yet, -1 means this gesture already
     * moved a tile, and any other value is the starting X.
     */
    private float downX = 0;

    public RtmDetail() {

    }

    /**
     * The fragment must be built here rather than with the empty constructor, because loadData and
     * setGallery clear sliderImages and ids, which only this factory creates.
     */
    public static RtmDetail newInstance(Node navigationNode, Integer id) {
        RtmDetail fragment = new RtmDetail();
        fragment.navigationNode = navigationNode;
        fragment.id = id;
        fragment.ids = new ArrayList<Integer>();
        fragment.sliderImages = new ArrayList<ImageView>();
        return fragment;
    }

    /**
     * Runs the node's query with "[ID]" replaced by the id and then updates every section of the
     * page. It needs rootView, so it runs only after onCreateView has inflated the layout. Called
     * again from onMarkerClick, it must also undo what the previous place hid, so every row and
     * button is first made visible.
     */
    private void loadData(int id) {
        this.id = id;
        ids.clear();
        sliderImages.clear();
        String description = null;
        String gallery = null;
        String synth = null;
        String address = null;
        String calendar = null;
        String phone = null;
        String email = null;
        String website = null;
        String facebook = null;
        Integer favourite = null;
        Float latitude = null;
        Float longitude = null;
        Log.d("CITY DEBUG", navigationNode.getQuery().replace("[ID]", Integer.toString(id)));
        boolean dataFound = false;
        Cursor cursor = SqliteHelper.getInstance().query(navigationNode.getQuery().replace("[ID]", Integer.toString(id)));
        // Each row overwrites the previous values, so if the query returns several rows the last
        // one wins.
        while(cursor.moveToNext()) {
            dataFound = true;
            detailName = SqliteHelper.getInstance().getDbString(cursor, "nome");
            description = SqliteHelper.getInstance().getDbString(cursor, "descrizione");
            gallery = SqliteHelper.getInstance().getDbString(cursor, "galleria");
            synth = SqliteHelper.getInstance().getDbString(cursor, "sintetizzatore");
            address = SqliteHelper.getInstance().getDbString(cursor, "indirizzo");
            phone = SqliteHelper.getInstance().getDbString(cursor, "telefono");
            calendar = SqliteHelper.getInstance().getDbString(cursor, "calendario");
            email = SqliteHelper.getInstance().getDbString(cursor, "email");
            website = SqliteHelper.getInstance().getDbString(cursor, "website");
            facebook = SqliteHelper.getInstance().getDbString(cursor, "facebook");
            favourite = SqliteHelper.getInstance().getDbInt(cursor, "preferito");
            latitude = SqliteHelper.getInstance().getDbFloat(cursor, "latitudine");
            longitude = SqliteHelper.getInstance().getDbFloat(cursor, "longitudine");
        }
        cursor.close();

        // With no rows, the views keep whatever the previous place left in them.
        if (!dataFound) {
            Log.e("CITYDEBUG", "NO DATA FOUND!!");
        } else {

            // Action Bar Title
            ((MainActivity) rootView.getContext()).getSupportActionBar().setTitle(detailName);

            // A place shown before may have hidden rows that this one fills
            rootView.findViewById(R.id.btn_synth).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.grey_bar).setVisibility(View.VISIBLE);
            // Hidden rows were also given height 0 below, so restoring WRAP_CONTENT is needed as
            // well as making them visible.
            for (int row : new int[]{R.id.tr_address, R.id.tr_phone, R.id.tr_calendar, R.id.tr_email, R.id.tr_website, R.id.tr_facebook}) {
                rootView.findViewById(row).setVisibility(View.VISIBLE);
                rootView.findViewById(row).getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            // Description
            setDescriptionContent(description);

            // Gallery
            if (isTablet) {
                setGalleryTablet(gallery);
            } else {
                setGallery(gallery);
            }

            // Star
            if (favourite != null) {
                rootView.findViewById(R.id.ll_fav).setVisibility(View.VISIBLE);
                if (favourite == 1) {
                    ((Button) rootView.findViewById(R.id.btn_fav)).setBackgroundResource(R.drawable.no_starred);
                }
            }

            // Synth
            if (synth == null || synth.trim().equals("") || synth.trim().equals("null")) {
                rootView.findViewById(R.id.btn_synth).setVisibility(View.GONE);
            } else {
                // A new engine is created on every load, with this fragment as its init listener;
                // the one of the record shown before is shut down first.
                // The speech rate is changed only when the "speech_speed" preference exists;
                // otherwise the engine default is kept.
                if (textToSpeech != null) {
                    textToSpeech.shutdown();
                }
                textToSpeech = new TextToSpeech(rootView.getContext(), this);
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(rootView.getContext());
                if (sp.contains("speech_speed"))
                {
                    textToSpeech.setSpeechRate(sp.getFloat("speech_speed", 1));
                }

                synthButton = (Button) rootView.findViewById(R.id.btn_synth);
                synthText = synth;
                // Taps are handled by the btn_synth branch of onClick, which speaks synthText.
                synthButton.setOnClickListener(this);
            }

            // Maps
            boolean hasLatLng = true;
            if (latitude == null && longitude == null) {
                hasLatLng = false;
            } else if (latitude != null && longitude != null && latitude == 0 && longitude == 0) {
                hasLatLng = false;
            }

            // Tablets show the map inside the page, so the map button is managed only on phones.
            if (!isTablet) {
                if (hasLatLng) {
                    rootView.findViewById(R.id.btn_map).setOnClickListener(this);
                } else {
                    rootView.findViewById(R.id.btn_map).setVisibility(View.GONE);
                }
            }

            // The grey bar under the buttons is hidden only when both the synth and map buttons
            // are gone.
            if (rootView.findViewById(R.id.btn_synth).getVisibility() == View.GONE && rootView.findViewById(R.id.btn_map).getVisibility() == View.GONE) {
                rootView.findViewById(R.id.grey_bar).setVisibility(View.GONE);
            }

            // Address
            if (address == null || address.trim().equals("") || address.trim().equals("null")) {
                // Setting the height to 0 as well as GONE keeps the row from taking space; the
                // reset near the start of this method restores it.
                rootView.findViewById(R.id.tr_address).setVisibility(View.GONE);
                rootView.findViewById(R.id.tr_address).getLayoutParams().height = 0;
            } else {
                TextView txtAddress = (TextView) rootView.findViewById(R.id.txt_address);
                txtAddress.setText(address);
                // Tapping the address opens a map search through onClick.
                txtAddress.setOnClickListener(this);
            }

            // Phone
            if (phone == null || phone.trim().equals("") || phone.trim().equals("null")) {
                rootView.findViewById(R.id.tr_phone).setVisibility(View.GONE);
                rootView.findViewById(R.id.tr_phone).getLayoutParams().height = 0;
            } else {
                TextView txtPhone = (TextView) rootView.findViewById(R.id.txt_phone);
                txtPhone.setText(phone);
                txtPhone.setOnClickListener(this);
            }

            // Calendar
            if (calendar == null || calendar.trim().equals("") || calendar.trim().equals("null")) {
                rootView.findViewById(R.id.tr_calendar).setVisibility(View.GONE);
                rootView.findViewById(R.id.tr_calendar).getLayoutParams().height = 0;
            } else {
                TextView txtCalendar = (TextView) rootView.findViewById(R.id.txt_calendar);
                txtCalendar.setText(calendar);
                txtCalendar.setOnClickListener(this);
            }

            // Email
            if (email == null || email.trim().equals("") || email.trim().equals("null")) {
                rootView.findViewById(R.id.tr_email).setVisibility(View.GONE);
                rootView.findViewById(R.id.tr_email).getLayoutParams().height = 0;
            } else {
                TextView txtEmail = (TextView) rootView.findViewById(R.id.txt_email);
                txtEmail.setText(email);
                txtEmail.setOnClickListener(this);
            }

            // Site
            if (website == null || website.trim().equals("") || website.trim().equals("null")) {
                rootView.findViewById(R.id.tr_website).setVisibility(View.GONE);
                rootView.findViewById(R.id.tr_website).getLayoutParams().height = 0;
            } else {
                TextView txtWebsite = (TextView) rootView.findViewById(R.id.txt_website);
                txtWebsite.setText(website);
                txtWebsite.setOnClickListener(this);
            }

            // Facebook
            if (facebook == null || facebook.trim().equals("") || facebook.trim().equals("null")) {
                rootView.findViewById(R.id.tr_facebook).setVisibility(View.GONE);
                rootView.findViewById(R.id.tr_facebook).getLayoutParams().height = 0;
            } else {
                TextView txtFacebook = (TextView) rootView.findViewById(R.id.txt_facebook);
                txtFacebook.setText(facebook);
                txtFacebook.setOnClickListener(this);
            }

            // Background
            if (navigationNode.getBackground() != null && !navigationNode.getBackground().trim().equals("") && !navigationNode.getBackground().trim().equals("null")) {
                ImageView backgroundImageView = (ImageView) rootView.findViewById(R.id.fragment_background);
                Resources resources = getResources();
                try {
                    // getIdentifier returns 0 for an unknown drawable name, and getDrawable(0)
                    // then throws NotFoundException, which is only logged.
                    final int resourceId = resources.getIdentifier(navigationNode.getBackground(), "drawable", getActivity().getPackageName());
                    backgroundImageView.setImageDrawable(resources.getDrawable(resourceId));
                } catch (Resources.NotFoundException e) {
                    Log.e(getClass().getName(), "Not Found: " + navigationNode.getBackground());
                }
            }

            // Title
            if (navigationNode.getTitle().startsWith("_")) {
                getActionBar().setTitle("");
            } else {
                if (navigationNode.getParent() != null && navigationNode.getParent().getParent() != null) {
                    getActionBar().setTitle(navigationNode.getParent().getTitle());
                } else {
                    getActionBar().setTitle(detailName);
                }
            }

            TimeLine timeline = (TimeLine) rootView.findViewById(R.id.timeline);
            timeline.setup(this.id);

            // Handle Map
            updateMap();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Same suffix rule as the field: "de" becomes "_de" and "en" becomes "".
        localeString = Locale.getDefault().getLanguage();
        if (localeString.equals("en")) {
            // English is in main tables
            localeString = "";
        } else {
            localeString = "_" + localeString;
        }
        View rootView = inflater.inflate(R.layout.fragment_rtm_detail, container, false);

        this.rootView = rootView;
        imagesFolder = rootView.getContext().getDir("images", Context.MODE_PRIVATE);
        // Only the tablet layout contains a map view, so its presence decides which gallery and
        // controls are used.
        if (rootView.findViewById(R.id.map) != null) {
            isTablet = true;
        }

        if (isTablet) {
            HorizontalScrollView galleryScroller = (HorizontalScrollView) rootView.findViewById(R.id.gallery_scroller);
            galleryScroller.setOnTouchListener(this);

            // Controls
            ImageButton btnRa = (ImageButton) rootView.findViewById(R.id.btn_ra);
            btnRa.setOnClickListener(this);

            ImageButton btnMapLoc = (ImageButton) rootView.findViewById(R.id.btn_map_loc);
            btnMapLoc.setOnClickListener(this);

            ImageButton btnMapSat = (ImageButton) rootView.findViewById(R.id.btn_map_sat);
            btnMapSat.setOnClickListener(this);
        } else {
            ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.gallery_scroll_view);
            slideshowPageAdapter = new SlideshowPageAdapter();
            viewPager.setAdapter(slideshowPageAdapter);
            viewPager.setOnPageChangeListener(this);
        }
        // Must come after the adapter is set, because setGallery calls notifyDataSetChanged on
        // slideshowPageAdapter.
        loadData(id);

        if (isTablet) {
            mapView = (MapView) rootView.findViewById(R.id.map);
            // The MapView's lifecycle is forwarded here only for onCreate and onResume;
            // getMapAsync later calls onMapReady on this fragment.
            mapView.onCreate(savedInstanceState);
            mapView.onResume();
            mapView.getMapAsync(this);
        }

        // Handle Timeline
        TimeLine timeline = (TimeLine) rootView.findViewById(R.id.timeline);
        // The timeline's marker touches are delivered to this fragment.
        timeline.setOnMarkerTouch(this);

        return rootView;
    }

    /**
     * Adds one 420 by 280 pixel tile to the tablet strip. Spaces become %20 before parsing, so the
     * cache name matches the one the downloader writes. A cached file is decoded at once;
     * otherwise the tile is added empty and ImageDownloader fills it when the download finishes.
     */
    private void addImageViewToGallery(String imageUri) {
        LinearLayout galleryContainer = (LinearLayout) rootView.findViewById(R.id.gallery_container);

        ImageView galleryImageView = new ImageView(rootView.getContext());
        galleryImageView.setLayoutParams(new ViewGroup.LayoutParams(420, 280));
        galleryImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        Uri uri = Uri.parse(imageUri.replaceAll(" ", "%20"));
        String fileName = storedFileName(uri.toString());
        File imagesFolder = rootView.getContext().getDir("images", Context.MODE_PRIVATE);
        Bitmap bitmap = BitmapFactory.decodeFile(imagesFolder + pathSeparator + fileName);
        if (bitmap != null) {
            galleryImageView.setImageBitmap(bitmap);
            Log.d("CITYDEBUG", "IMAGE " + fileName + " OK");
        } else {
            Log.d("CITYDEBUG", "IMAGE " + fileName + " to be downloaded");
            new ImageDownloader(galleryImageView).execute(uri);
        }

        // Taps on a tile match no id in onClick and so reach its last branch, which opens the
        // gallery page.
        galleryImageView.setOnClickListener(this);
        galleryContainer.addView(galleryImageView);
    }

    /**
     * The cache file name of an image: the last three path segments joined with "_", so
     * ".../a/b/c.jpg" becomes "a_b_c.jpg". The gallery lookups and ImageDownloader all use it.
     * A URL with fewer than three "/"-separated parts throws ArrayIndexOutOfBoundsException.
     */
    private static String storedFileName(String url) {
        String[] fileSteps = url.split("/");
        return fileSteps[fileSteps.length-3] + "_" + fileSteps[fileSteps.length-2] + "_" + fileSteps[fileSteps.length-1];
    }

    /**
     * Fills the tablet strip from a comma-separated list; a string of one character or less after
     * trimming leaves the strip empty.
     */
    private void setGalleryTablet(String gallery) {
        LinearLayout galleryContainer = (LinearLayout) rootView.findViewById(R.id.gallery_container);
        galleryContainer.removeAllViews();
        if (gallery.trim().length() > 1) {
            String[] galleryItems = gallery.split(",");
            for (String galleryItem : galleryItems) {
                addImageViewToGallery(galleryItem);
            }
            // Pads short lists so a non-empty strip always has at least three tiles: two items
            // give a,b,a,b and one item gives a,a,a. Longer lists are left as they are.
            if (galleryItems.length == 2) {
                addImageViewToGallery(galleryItems[0]);
                addImageViewToGallery(galleryItems[1]);
            } else if (galleryItems.length == 1) {
                addImageViewToGallery(galleryItems[0]);
                addImageViewToGallery(galleryItems[0]);
            }
        }

        final HorizontalScrollView galleryScroller = (HorizontalScrollView) rootView.findViewById(R.id.gallery_scroller);
        // After a 200 ms delay the strip scrolls to 210 pixels, half of one 420-pixel tile, once
        // the newly added tiles have been laid out.
        galleryScroller.postDelayed(
                new Runnable() {
                    public void run() {
                        galleryScroller.scrollTo(210,0);
                    }
                }, 200L);
    }

    /**
     * Builds one full-size page and one radio dot per item, with the first dot checked. An empty
     * gallery gives a single placeholder page instead.
     */
    private void setGallery(String gallery) {
        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.gallery_scroll_view);
        viewPager.setCurrentItem(0);
        sliderImages.clear();
        RadioGroup galleryRadioGroup = (RadioGroup) rootView.findViewById(R.id.gallery_radio_group);
        galleryRadioGroup.removeAllViews();
        int count = 0;
        if (gallery.trim().length() > 1) {
            String[] galleryItems = gallery.split(",");
            for (String galleryItem : galleryItems) {
                ImageView galleryImageView = new ImageView(rootView.getContext());
                String imageUri = galleryItem.replaceAll(" ", "%20");
                Uri uri = Uri.parse(imageUri);

                // Uses the escaped string, so the cache key matches the one addImageViewToGallery
                // and ImageDownloader use.
                String fileName = storedFileName(imageUri);
                File imagesFolder = rootView.getContext().getDir("images", Context.MODE_PRIVATE);
                Bitmap bitmap = BitmapFactory.decodeFile(imagesFolder + pathSeparator + fileName);
                if (bitmap != null) {
                    galleryImageView.setImageBitmap(bitmap);
                    Log.d("CITYDEBUG", "IMAGE " + fileName + " OK");
                } else {
                    Log.d("CITYDEBUG", "IMAGE " + fileName + " to be downloaded");
                    new ImageDownloader(galleryImageView).execute(uri);
                }
                galleryImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                galleryImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                galleryImageView.setOnClickListener(this);

                sliderImages.add(galleryImageView);

                // Radio Group
                RadioButton radioButton = new RadioButton(rootView.getContext());
                count++;
                if (count == 1) {
                    radioButton.setChecked(true);
                }
                galleryRadioGroup.addView(radioButton);
            }
        } else {
            ImageView galleryImageView = new ImageView(rootView.getContext());
            galleryImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            galleryImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            galleryImageView.setImageResource(R.drawable.placeholder_big);

            sliderImages.add(galleryImageView);
        }
        // Dots are shown only for two or more images; with one image or the placeholder, count
        // stays below 2.
        galleryRadioGroup.setVisibility(count < 2 ? View.INVISIBLE : View.VISIBLE);
        slideshowPageAdapter.notifyDataSetChanged();
        // Setting the adapter again after notifying makes the ViewPager rebuild all of its pages
        // from the new list.
        viewPager.setAdapter(slideshowPageAdapter);
    }

    /**
     * Fills the description template before loading it. "[ID]" becomes the current id, "[LANG]"
     * becomes the table suffix (for example "_it"), and "[NC]" becomes the current time in
     * milliseconds, which differs on every call. A fixed style block is prepended, and the page is
     * loaded with no base URL.
     */
    private void setDescriptionContent(String content) {
        Log.d("CITYDEBUG", "SET DESCRIPTION");
        String webContent = content.replace("[ID]", Integer.toString(id))
                .replace("[LANG]", localeString)
                .replace("[NC]", "" + DateFormat.getDateTimeInstance().getCalendar().getTimeInMillis());
        WebView webView = (WebView) rootView.findViewById(R.id.web_view);
        webView.loadDataWithBaseURL(null, "<style>" +
                "body{font-family: Helvetica Neue, Arial, sans-serif; color: #333;  background-color:#f5f2e4; text-align:justify;}" +
                " h2{font-weight:normal; font-size: 1.1em; text-transform: uppercase;text-align:left}" +
                " a{text-decoration:none; color:#005bac;}" +
                " button{background: linear-gradient(to bottom, #048ee7 0%, #026baf 100%); color: #ffffff; border: 0; padding: 10px; font-size: 1em}" +
                "a.button{background: linear-gradient(to bottom, #048ee7 0%, #026baf 100%); color: #ffffff; border: 0; padding: 10px; font-size: 1em;}" +
                "</style>" + webContent, "text/html", "UTF-8", null);
        webView.requestLayout();
    }

    /**
     * Returns null while the fragment is not attached to an activity.
     */
    private ActionBar getActionBar() {
        return getActivity() != null ? ((MainActivity) getActivity()).getSupportActionBar() : null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement NavigationCallbacks; otherwise attaching fails with a
            // ClassCastException.
            mCallbacks = (NavigationCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Stops any speech and releases the engine when the fragment leaves its activity.
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
        mCallbacks = null;
    }

    /**
     * Dispatches on the clicked view's id. Any view that matches none of them, such as a gallery
     * image, falls into the last branch, which opens the gallery page.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_map) {
            // Opens a "StandardMap" page that reuses this node's title, background and query, with
            // this node's id as its parent id.
            Node mapNode = new Node(-1, navigationNode.getTitle(), navigationNode.getBackground(), null,
                    "StandardMap", navigationNode.getQuery(), navigationNode.getId());
            mCallbacks.onNavigationItemSelected(mapNode, this.id);
        } else if (v.getId() == R.id.btn_synth) {
            synthButton = (Button) rootView.findViewById(R.id.btn_synth);
            // Each tap toggles between speaking and stopping. QUEUE_FLUSH drops anything still
            // queued, and the button icon shows which state was chosen.
            if (!textToSpeech.isSpeaking()) {
                textToSpeech.speak(synthText, TextToSpeech.QUEUE_FLUSH, null);
                synthButton.setBackgroundResource(R.drawable.icon_audio_stop);
            } else {
                textToSpeech.stop();
                synthButton.setBackgroundResource(R.drawable.btn_audio_color1);
            }
        } else if (v.getId() == R.id.txt_address) {
            // The "geo:0,0?q=" form asks a map app to search for the address text.
            Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + ((TextView) rootView.findViewById(R.id.txt_address)).getText());
            Intent intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            getActivity().startActivity(intent);
        } else if (v.getId() == R.id.txt_phone) {
            // ACTION_CALL dials directly, which requires the CALL_PHONE permission.
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + ((TextView) rootView.findViewById(R.id.txt_phone)).getText()));
            startActivity(callIntent);
        } else if (v.getId() == R.id.txt_email) {
            // Opens a mail chooser with only the recipient filled in.
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/html");
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{((TextView) rootView.findViewById(R.id.txt_email)).getText().toString()});
            startActivity(sendIntent);
        } else if (v.getId() == R.id.txt_website) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(((TextView) rootView.findViewById(R.id.txt_website)).getText().toString()));
            startActivity(browserIntent);
        } else if (v.getId() == R.id.btn_ra) {
            String ls = Locale.getDefault().getLanguage();
            if (ls.equals("en")) {
                // English is in main tables
                ls = "";
            } else {
                ls = "_" + ls;
            }

            Node arNode = new Node();
            arNode.setId(navigationNode.getId());
            arNode.setBackground(navigationNode.getBackground());
            arNode.setTitle(navigationNode.getTitle());
            arNode.setPageType("RtmAr");
            // The AR page gets every point with non-zero coordinates from the localized POI table,
            // using the same suffix rule as onCreateView.
            arNode.setQuery("SELECT id, nome, anteprima, latitudine, longitudine FROM app_city_poi" + ls + " WHERE latitudine <> 0 AND longitudine <> 0");
            arNode.setParent(navigationNode);
            arNode.setParentId(navigationNode.getId());

            mCallbacks.onNavigationItemSelected(arNode, this.id);
        } else if (v.getId() == R.id.btn_map_loc) {
            // The location button has no action
        } else if (v.getId() == R.id.btn_map_sat) {
            // Toggles between the normal and satellite map types, and the button icon shows the
            // current type. The map is set only once onMapReady has run.
            if (map.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                ((ImageButton) v).setImageResource(R.drawable.btn_sat_bg_on);
            } else {
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                ((ImageButton) v).setImageResource(R.drawable.btn_sat_bg_off);
            }
        } else {

            Node galleryNode = new Node();
            galleryNode.setId(navigationNode.getId());
            galleryNode.setBackground(navigationNode.getBackground());
            galleryNode.setTitle(navigationNode.getTitle());
            galleryNode.setPageType("StandardGallery");
            galleryNode.setQuery(navigationNode.getQuery());
            galleryNode.setParent(navigationNode);
            galleryNode.setParentId(navigationNode.getId());

            // An id of -1 means no record is selected, so the node's own id is passed instead.
            if (id == -1) {
                mCallbacks.onNavigationItemSelected(galleryNode, navigationNode.getId());
            } else {
                mCallbacks.onNavigationItemSelected(galleryNode, this.id);
            }
        }
    }

    @Override
    public void onInit(int status) {
        // Only logs the result; speaking still depends on the engine having started.
        if (status == TextToSpeech.SUCCESS) {
            Log.d("CITYDEBUG", "TTS Initilization OK");
        } else {
            Log.e("CITYDEBUG", "TTS Initilization Failed!");
        }
    }

    /**
     * Serves the ImageViews in sliderImages as pages. instantiateItem adds the view to the pager,
     * destroyItem removes it, and each page is matched to its own view by identity.
     */
    private class SlideshowPageAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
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
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((ImageView) object);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Checks the dot at the given position and unchecks every other dot. During a drag,
        // position is the page on the left edge, so the dot changes while the pager is scrolling.
        RadioGroup galleryRadioGroup = (RadioGroup) rootView.findViewById(R.id.gallery_radio_group);
        int radios = galleryRadioGroup.getChildCount();
        for (int r = 0; r < radios; r++) {
            RadioButton radio = (RadioButton) galleryRadioGroup.getChildAt(r);
            if (r == position) {
                radio.setChecked(true);
            } else {
                radio.setChecked(false);
            }
        }
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Looks up the POI behind the tapped marker and reloads the page for it; loadData then
        // recolours the markers through updateMap.
        int poiId = markerIds.get(marker.getId());
        loadData(poiId);

        // Returning false keeps the map's default marker behaviour of showing the info window and
        // moving the camera.
        return false;
    }

    @Override
    public void OnAsyncCallback(Object caller, Object asyncResult) {
        // The result's text must be a plain integer; it is the toi row to show.
        Integer toiId = Integer.parseInt(asyncResult.toString());
        Log.d("CITYDEBUG", "TOI Selected: " + toiId);

        // Load Data
        String description = "";
        String gallery = "";

        String query = "SELECT id, nome, descrizione, galleria, sintetizzatore, poi FROM app_city_toi" + localeString
                + " WHERE id = " + toiId;

        Cursor cursor = SqliteHelper.getInstance().query(query);
        // Only the description, gallery and speech text change; the title, contact rows and synth
        // button stay as loadData left them. With no row, the description is blank, the gallery is
        // empty, and synthText keeps its previous value.
        while (cursor.moveToNext()) {

            description = SqliteHelper.getInstance().getDbString(cursor, "descrizione");
            gallery = SqliteHelper.getInstance().getDbString(cursor, "galleria");
            synthText = SqliteHelper.getInstance().getDbString(cursor, "sintetizzatore");
        }

        cursor.close();

        setDescriptionContent(description);

        if (isTablet) {
            setGalleryTablet(gallery);
        } else {
            setGallery(gallery);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {


        // Allows one tile move per gesture. The first MOVE records the start X, and the next MOVE
        // compares against it and rotates the strip by one tile. The state is then set to -1, so
        // later moves are consumed until UP resets it to 0. Every event returns true, so the
        // scroller never scrolls by itself.
        switch (motionEvent.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                downX = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (downX == -1)
                {
                    // Skip events until the gesture ends
                    return true;
                }
                else if (downX == 0f)
                {
                    downX = motionEvent.getX();
                    break;
                } else {
                    float moveX = motionEvent.getX();
                    // Example: a start at 300 and a move at 250 give diffX 50, which is positive,
                    // so the first tile moves to the end. A diffX of exactly 0 also takes that
                    // branch.
                    float diffX = downX - moveX;

                    HorizontalScrollView galleryScroller = (HorizontalScrollView) rootView.findViewById(R.id.gallery_scroller);
                    LinearLayout galleryContainer = (LinearLayout) rootView.findViewById(R.id.gallery_container);

                    int images = galleryContainer.getChildCount();

                    if (diffX < 0) {
                        // Left
                        Log.d("CITYDEBUG", "SCROLL LFT");
                        // The last tile is moved to the front.
                        View image = galleryContainer.getChildAt(images-1);
                        galleryContainer.removeViewAt(images-1);
                        galleryContainer.addView(image,0);

                        // Moving a child shifts the content by one slot, the 420-pixel tile width
                        // set in addImageViewToGallery. The instant scrollBy cancels that shift,
                        // and smoothScrollBy then animates the same distance back so the images
                        // appear to slide.
                        galleryScroller.scrollBy(420, 0);
                        galleryScroller.smoothScrollBy(-420, 0);
                    } else {
                        // Right
                        Log.d("CITYDEBUG", "SCROLL RGT");
                        // The first tile is moved to the end. The two scroll calls mirror the left
                        // case: the jump of -420 cancels the shift, and the smooth scroll of 420
                        // animates the slide.
                        View image = galleryContainer.getChildAt(0);
                        galleryContainer.removeViewAt(0);
                        galleryContainer.addView(image);

                        galleryScroller.scrollBy(-420, 0);
                        galleryScroller.smoothScrollBy(420, 0);
                    }

                    downX = -1;
                }

                break;
        }
        return true;
    }

    private class InnerWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Load every link inside the WebView
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            Log.d("CITYDEBUG", "Page loaded, scrolled TOP");
        }
    }

    /**
     * Downloads one image into the cache folder in the background and then shows it in its view on
     * the UI thread. The result code is 0 on success, 1 on a bad URL or I/O error, and 2 when the
     * Uri is null. downloadUri is set in doInBackground and read in onPostExecute, which AsyncTask
     * runs afterwards on the main thread.
     */
    private class ImageDownloader extends AsyncTask<Uri, Integer, Long> {

        private ImageView imageView;
        private Uri downloadUri;

        public ImageDownloader(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected void onPostExecute(Long result) {
            // Any code other than 0 shows the big placeholder instead.
            if (result == 0) {

                File imagesFolder = rootView.getContext().getDir("images", Context.MODE_PRIVATE);
                // Decodes the file just written, located by the same naming rule as the gallery
                // lookups.
                String fileName = storedFileName(downloadUri.toString());

                Log.d("CITYDEBUG", "Opening file: " + imagesFolder.getAbsolutePath() + pathSeparator + fileName);
                Bitmap bitmap = BitmapFactory.decodeFile(imagesFolder.getAbsolutePath() + pathSeparator + fileName);
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    Log.d(getClass().getName(), downloadUri.getLastPathSegment() + " downloaded.");
                }
            } else {
                Log.e("CITYDEBUG", "SKIPPED LOADING FOR DOWNLOAD ERROR");
                imageView.setImageResource(R.drawable.placeholder_big);
            }
        }

        @Override
        protected Long doInBackground(Uri... params) {
            try {
                // Get uri
                downloadUri = params[0];
                if (downloadUri == null || downloadUri.equals("")) {
                    return 2L;
                }

                Log.d("CITYDEBUG", "Downloading: " + downloadUri);

                URL url = new URL(downloadUri.toString());
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.connect();

                connection.getContentLength();
                int downloaded = 0;
                InputStream input = connection.getInputStream();
                String fileName = storedFileName(downloadUri.toString());
                // The file is written under the same name the galleries check, so the next load
                // finds it without downloading again.
                OutputStream output = new FileOutputStream(imagesFolder.getAbsolutePath() + pathSeparator + fileName);

                byte[] buffer = new byte[1024];
                int bufferLength = 0;

                // Copies in 1 KB chunks until read returns -1 at the end of the stream.
                while ( (bufferLength = input.read(buffer)) > 0 ) {
                    output.write(buffer, 0, bufferLength);
                    downloaded += bufferLength;
                }

                input.close();
                output.close();

                Log.d("CITYDEBUG", "Downloaded: " + downloaded);

                // These checks only log and do not change the result code.
                File check = new File(imagesFolder.getAbsolutePath() + pathSeparator + fileName);
                if (!check.exists()) {
                    Log.e("CITYDEBUG", "SAVING WRONG!!!!!!!!!!!!!");
                }
                if (!check.canRead()) {
                    Log.e("CITYDEBUG", "CANNOT READ!!!!!!!!!!!!!");
                }
                Log.d("CITYDEBUG", "File size: " + check.length());
            } catch (MalformedURLException mue) {

                Log.e("CITYDEBUG", "ERRO DOWNLOADING: " + mue.getMessage());
                return 1L;
            } catch (IOException ioe) {
                Log.e("CITYDEBUG", "ERRO DOWNLOADING: " + ioe.getMessage());
                return 1L;
            }

            Log.d("CITYDEBUG", "File: " + downloadUri.getLastPathSegment() + " Downloaded");
            return 0L;
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        Log.d("CITYDEBUG", "Map Ready");
        // Clears the marker tables first because the map can be delivered again, and stale marker
        // ids would then point at removed markers.
        markers.clear();
        markerIds.clear();
        this.map = map;
        try {
            // Initializing Maps makes BitmapDescriptorFactory usable for the marker icons set
            // below.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        map.setOnMarkerClickListener(this);

        LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();

        // Local copy of the table suffix, computed by the same rule as the field.
        String localeString = Locale.getDefault().getLanguage();
        if (localeString.equals("en")) {
            // English is in main tables
            localeString = "";
        } else {
            localeString = "_" + localeString;
        }

        String query = "SELECT id, nome, latitudine, longitudine FROM app_city_poi" + localeString;

        String detailName = "";

        Cursor cursor = SqliteHelper.getInstance().query(query);
        // Adds one marker for every point in the localized POI table. The current id (this.id, not
        // the local id) gets the full marker icon and every other point gets a dot. Each position
        // widens the camera bounds.
        while(cursor.moveToNext()) {

            // Get values
            int id = SqliteHelper.getInstance().getDbInt(cursor, "id");
            String name = SqliteHelper.getInstance().getDbString(cursor, "nome");
            double lat = SqliteHelper.getInstance().getDbFloat(cursor, "latitudine");
            double lon = SqliteHelper.getInstance().getDbFloat(cursor, "longitudine");

            // Bounds Builder
            LatLng point = new LatLng(lat, lon);
            boundsBuilder.include(point);

            // Id
            ids.add(id);

            Marker marker = map.addMarker(new MarkerOptions().position(new LatLng(lat, lon)).title(name));
            if (this.id == id) {
                marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_color1));
            } else {
                marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_dot_color1));
            }
            markerIds.put(marker.getId(), id);
            markers.add(marker);

            detailName = name;
        }
        cursor.close();

        // Fits all markers with 60 pixels of padding. With no rows, build() throws
        // IllegalStateException because the bounds have no points.
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 60));

        // When exactly one marker exists, the title becomes that point's name, the last value kept
        // in the local detailName.
        if (markerIds.size() == 1) {
            getActionBar().setTitle(detailName);
        }
    }

    /**
     * Recolours the markers for the current id without querying again: the matching POI gets the
     * full marker icon and every other POI gets a dot.
     */
    private void updateMap() {
        for (Marker marker : markers) {
            if (markerIds.get(marker.getId()) == this.id) {
                marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_color1));
            } else {
                marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_dot_color1));
            }
        }
    }

}
