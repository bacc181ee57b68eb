/*
 * Shows one database record as a detail screen. onCreateView runs the navigation node's query with
 * this fragment's id, then fills a WebView with the description HTML, a ViewPager slideshow of
 * gallery images, and rows for each contact field, hiding any row whose value is blank. Gallery
 * images are read from the app's private "images" directory, and each missing file is fetched by
 * an ImageDownloader task that saves it there and then sets it on its slide. The sliderImages list
 * is shared by the creation code and SlideshowPageAdapter, and one radio button per image is kept
 * in step with the pager. Taps go through onClick, which starts a system intent, toggles
 * text-to-speech, or asks the host's NavigationCallbacks to open a map or gallery node.
 */
package com.cylanix.agibrowserdroid.Fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cylanix.agibrowserdroid.Helpers.SqliteHelper;
import com.cylanix.agibrowserdroid.MainActivity;
import com.cylanix.agibrowserdroid.R;
import com.cylanix.agibrowserdroid.navigation.NavigationCallbacks;
import com.cylanix.agibrowserdroid.navigation.Node;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;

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
import java.util.List;
import java.util.Locale;

/**
 * One instance serves as the listener for clicks, TTS start-up, pager movement, map readiness and
 * marker taps, so every callback below shares the same fields.
 */
public class StandardDetail extends CityFragment implements View.OnClickListener, TextToSpeech.OnInitListener, ViewPager.OnPageChangeListener, OnMapReadyCallback, GoogleMap.OnMarkerClickListener {
    /**
     * Holds one ImageView per gallery entry, or a single placeholder. Only newInstance creates
     * this list, so fragments must be built through it before onCreateView adds to it.
     */
    private List<ImageView> sliderImages;
    private TextToSpeech textToSpeech;
    /**
     * synthText and textToSpeech are set only when the record has non-blank synthesizer text;
     * otherwise they stay null and the synth button is hidden.
     */
    private String synthText;
    private Button synthButton;
    private Context context;
    private MapView mapView;
    private GoogleMap map;
    /**
     * Takes the "nome" value of the last row read, and becomes the action bar title when the node
     * has no grandparent.
     */
    private String detailName = "";
    /**
     * Joins the images folder and file name in three places, so the cache lookup, the download
     * writer and the post-download reader all build the same path.
     */
    private String pathSeparator = "/";

    /**
     * Sets the inherited navigationNode, id and ids fields directly; ids starts as an empty list.
     */
    public static StandardDetail newInstance(Node navigationNode, Integer id) {

        StandardDetail fragment = new StandardDetail();
        fragment.navigationNode = navigationNode;
        fragment.id = id;
        fragment.ids = new ArrayList();
        fragment.sliderImages = new ArrayList<ImageView>();
        return fragment;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A cached rootView is returned as is, so on return to this fragment the query is not
        // rerun and the map and TTS setup below are skipped.
        if (rootView != null) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_standard_detail, container, false);
        this.context = rootView.getContext();
        Cursor c;

        // Every field starts null, so a missing row or column leaves it null for the blank checks
        // further down.
        String descrizione = null;
        String galleria = null;
        String sintetizzatore = null;
        String indirizzo = null;
        String telefono = null;
        String calendario = null;
        String email = null;
        String website = null;
        String facebook = null;
        Integer preferito = null;
        Float latitudine = null;
        Float longitudine = null;

        // "en" becomes an empty suffix and any other language becomes "_" plus its code, e.g. "it"
        // gives "_it"; the result replaces [LANG] in the description.
        String lang = Locale.getDefault().getLanguage();
        if (lang.equals("en"))
            lang = "";
        else
            lang = "_" + lang;

        Log.d("CITY DEBUG", navigationNode.getQuery().replace("[ID]", Integer.toString(id)));
        // The [ID] placeholder in the node's query is replaced with this fragment's id. If several
        // rows come back, the last row wins. If none come back, every field stays null, and the
        // replace calls on descrizione and the trim on galleria below then throw, so the query
        // must return at least one row with both of those columns set.
        c = SqliteHelper.getInstance().query(navigationNode.getQuery().replace("[ID]", Integer.toString(id)));
        while (c.moveToNext()) {
            detailName = SqliteHelper.getInstance().getDbString(c, "nome");
            descrizione = SqliteHelper.getInstance().getDbString(c, "descrizione");
            galleria = SqliteHelper.getInstance().getDbString(c, "galleria");
            sintetizzatore = SqliteHelper.getInstance().getDbString(c, "sintetizzatore");
            indirizzo = SqliteHelper.getInstance().getDbString(c, "indirizzo");
            telefono = SqliteHelper.getInstance().getDbString(c, "telefono");
            calendario = SqliteHelper.getInstance().getDbString(c, "calendario");
            email = SqliteHelper.getInstance().getDbString(c, "email");
            website = SqliteHelper.getInstance().getDbString(c, "website");
            facebook = SqliteHelper.getInstance().getDbString(c, "facebook");
            preferito = SqliteHelper.getInstance().getDbInt(c, "preferito");
            latitudine = SqliteHelper.getInstance().getDbFloat(c, "latitudine");
            longitudine = SqliteHelper.getInstance().getDbFloat(c, "longitudine");
        }
        c.close();

        String style = "<style>body{font-family: Helvetica Neue, Arial, sans-serif; font-size: 1.1em; color: #333;  background-color:#ecebdf; text-align:justify; padding-left: 5px; padding-right: 5px  } h2{font-weight:normal; font-size: 1.1em; text-transform: uppercase;text-align:left} a{text-decoration:none; color:#005bac;} button{background: linear-gradient(to bottom, #048ee7 0%, #026baf 100%); color: #ffffff; border: 0; padding: 10px; font-size: 1em}a.button{background: linear-gradient(to bottom, #048ee7 0%, #026baf 100%); color: #ffffff; border: 0; padding: 10px; font-size: 1em;}</style>";
        descrizione = descrizione.replace("[ID]", Integer.toString(id));
        descrizione = descrizione.replace("[LANG]", lang);
        // [NC] is replaced by a millisecond timestamp from a newly created DateFormat's calendar,
        // so its value differs on each load.
        descrizione = descrizione.replace("[NC]", "" + DateFormat.getDateTimeInstance().getCalendar().getTimeInMillis());
        WebView webView = (WebView) rootView.findViewById(R.id.web_view);
        // InnerWebViewClient keeps tapped links inside this WebView instead of handing them to
        // another app.
        webView.setWebViewClient(new InnerWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // The style block is prepended so that the description HTML renders with it. loadData
        // would read the page as a URL, which ends at the style's first '#'.
        webView.loadDataWithBaseURL(null, style + descrizione, "text/html", "UTF-8", null);

        RadioGroup galleryRadioGroup = (RadioGroup) rootView.findViewById(R.id.gallery_radio_group);

        int count = 0;
        // A value of zero or one non-space character counts as no gallery. For example
        // "a.jpg,b.jpg" yields two slides and two radio buttons.
        if (galleria.trim().length() > 1) {
            String[] gallery = galleria.split(",");
            for (String image : gallery) {
                ImageView eventImageView = new ImageView(rootView.getContext());
                // Spaces become %20 before parsing, so one Uri serves both as the cache key and as
                // the download URL. The key is only the last path segment, so two URLs ending in
                // the same file name share one cached file.
                Uri uri = Uri.parse(image.replaceAll(" ", "%20"));
                String fileName = uri.getLastPathSegment();
                File imagesFolder = rootView.getContext().getDir("images", Context.MODE_PRIVATE);
                // decodeFile gives null when the file is absent or cannot be decoded, and either
                // case starts a download.
                Bitmap bmp = BitmapFactory.decodeFile(imagesFolder + pathSeparator + fileName);
                if (bmp != null) {
                    eventImageView.setImageBitmap(bmp);
                    Log.d("CITYDEBUG", "IMAGE " + fileName + " OK");
                } else {
                    Log.d("CITYDEBUG", "IMAGE " + fileName + " to be downloaded");
                    // Each missing image gets its own task; its ImageView stays empty until that
                    // task's onPostExecute runs.
                    new ImageDownloader(eventImageView).execute(uri);
                }
                eventImageView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                eventImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                // Taps on a gallery slide fall through to the last branch of onClick, which opens
                // the gallery node. The placeholder slide below gets no listener.
                eventImageView.setOnClickListener(this);
                sliderImages.add(eventImageView);
                RadioButton radioButton = new RadioButton(rootView.getContext());
                // Only the first button is checked, matching the pager's starting page 0.
                if (count == 0) {
                    radioButton.setChecked(true);
                }
                galleryRadioGroup.addView(radioButton);
                count++;
            }
        } else {
            ImageView eventImageView = new ImageView(rootView.getContext());
            eventImageView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            eventImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            eventImageView.setImageResource(R.drawable.placeholder_big);
            sliderImages.add(eventImageView);
        }
        // With zero or one images the indicator is hidden; INVISIBLE keeps its space in the
        // layout.
        if (count < 2) galleryRadioGroup.setVisibility(View.INVISIBLE);

        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.gallery_scroll_view);
        viewPager.setAdapter(new SlideshowPageAdapter());
        viewPager.setOnPageChangeListener(this);

        // A null value leaves the favourite row as the layout has it. Any other value shows the
        // row, and a value of 1 also swaps the button background.
        if (preferito != null) {
            rootView.findViewById(R.id.ll_fav).setVisibility(View.VISIBLE);
            if (preferito == 1) {
                Button b = (Button) rootView.findViewById(R.id.btn_fav);
                b.setBackgroundResource(R.drawable.no_starred);
            }
        }

        // Blank or missing text means no TextToSpeech engine is created and the button is removed
        // from the layout.
        if (sintetizzatore == null || sintetizzatore.trim().equals("")) {
            rootView.findViewById(R.id.btn_synth).setVisibility(View.GONE);
        } else {
            textToSpeech = new TextToSpeech(rootView.getContext(), this);
            synthButton = (Button) rootView.findViewById(R.id.btn_synth);
            synthText = sintetizzatore;
            synthButton.setOnClickListener(this);
        }
        // The map button is hidden when both coordinates are null, or both are exactly 0. With one
        // null and one set it is shown. The null checks come first because comparing a Float with
        // 0 unboxes it.
        if ((latitudine == null && longitudine == null) || (latitudine != null && longitudine != null && latitudine == 0 && longitudine == 0)) {
            rootView.findViewById(R.id.btn_map).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.btn_map).setOnClickListener(this);
        }

        // This must run after both button decisions above; the grey bar is hidden only when both
        // buttons are gone.
        if (rootView.findViewById(R.id.btn_synth).getVisibility() == View.GONE && rootView.findViewById(R.id.btn_map).getVisibility() == View.GONE) {
            rootView.findViewById(R.id.grey_bar).setVisibility(View.GONE);
        }

        // Each contact row follows the same pattern. A null or blank value makes the row GONE with
        // its height forced to 0. Otherwise the text is shown, and onClick handles a tap using
        // that same text.
        if (indirizzo == null || indirizzo.trim().equals("")) {
            rootView.findViewById(R.id.tr_address).setVisibility(View.GONE);
            rootView.findViewById(R.id.tr_address).getLayoutParams().height = 0;
        } else {
            TextView txtAddress = (TextView) rootView.findViewById(R.id.txt_address);
            txtAddress.setText(indirizzo);
            txtAddress.setOnClickListener(this);
        }

        if (telefono == null || telefono.trim().equals("")) {
            rootView.findViewById(R.id.tr_phone).setVisibility(View.GONE);
            rootView.findViewById(R.id.tr_phone).getLayoutParams().height = 0;
        } else {
            TextView txtPhone = (TextView) rootView.findViewById(R.id.txt_phone);
            txtPhone.setText(telefono);
            txtPhone.setOnClickListener(this);
        }

        if (calendario == null || calendario.trim().equals("")) {
            rootView.findViewById(R.id.tr_calendar).setVisibility(View.GONE);
            rootView.findViewById(R.id.tr_calendar).getLayoutParams().height = 0;
        } else {
            TextView txtCalendar = (TextView) rootView.findViewById(R.id.txt_calendar);
            txtCalendar.setText(calendario);
            txtCalendar.setOnClickListener(this);
        }

        if (email == null || email.trim().equals("")) {
            rootView.findViewById(R.id.tr_email).setVisibility(View.GONE);
            rootView.findViewById(R.id.tr_email).getLayoutParams().height = 0;
        } else {
            TextView txtEmail = (TextView) rootView.findViewById(R.id.txt_email);
            txtEmail.setText(email);
            txtEmail.setOnClickListener(this);
        }

        if (website == null || website.trim().equals("")) {
            rootView.findViewById(R.id.tr_website).setVisibility(View.GONE);
            rootView.findViewById(R.id.tr_website).getLayoutParams().height = 0;
        } else {
            TextView txtWebsite = (TextView) rootView.findViewById(R.id.txt_website);
            txtWebsite.setText(website);
            txtWebsite.setOnClickListener(this);
        }

        if (facebook == null || facebook.trim().equals("")) {
            rootView.findViewById(R.id.tr_facebook).setVisibility(View.GONE);
            rootView.findViewById(R.id.tr_facebook).getLayoutParams().height = 0;
        } else {
            TextView txtFacebook = (TextView) rootView.findViewById(R.id.txt_facebook);
            txtFacebook.setText(facebook);
            txtFacebook.setOnClickListener(this);
        }

        // The node's background is looked up by name as a drawable in the app's package. An
        // unknown name gives identifier 0, getDrawable then throws NotFoundException, and the
        // catch only logs it.
        if (navigationNode.getBackground() != null && !navigationNode.getBackground().trim().equals("")) {
            ImageView backgroundImageView = (ImageView) rootView.findViewById(R.id.fragment_background);
            Resources resources = getResources();
            try {
                final int resourceId = resources.getIdentifier(navigationNode.getBackground(), "drawable",
                        getActivity().getPackageName());
                backgroundImageView.setImageDrawable(resources.getDrawable(resourceId));
            } catch (Resources.NotFoundException e) {
                Log.e(getClass().getName(), "Not Found: " + navigationNode.getBackground());
            }
        }

        // A title starting with "_" blanks the action bar title. A node with a grandparent shows
        // its parent's title; otherwise detailName is shown. The action bar's custom view must
        // contain ab_title.
        if (navigationNode.getTitle().startsWith("_"))
            ((TextView) getActionBar().getCustomView().findViewById(R.id.ab_title)).setText("");
        else
            if (navigationNode.getParent() != null && navigationNode.getParent().getParent() != null) {
                ((TextView) getActionBar().getCustomView().findViewById(R.id.ab_title)).setText(navigationNode.getParent().getTitle());
            } else {
                ((TextView) getActionBar().getCustomView().findViewById(R.id.ab_title)).setText(detailName);
            }

        // Runs only when the layout contains a map view. Its lifecycle is driven by hand:
        // onCreate, then onResume, then getMapAsync, which later calls onMapReady.
        if (rootView.findViewById(R.id.map) != null) {
            mapView = (MapView) rootView.findViewById(R.id.map);
            mapView.onCreate(savedInstanceState);
            mapView.onResume();
            mapView.getMapAsync(this);
        }

        return rootView;
    }

    /**
     * Gives null while the fragment is detached, and requires the host activity to be a
     * MainActivity.
     */
    private ActionBar getActionBar() {
        return (getActivity() != null) ? ((MainActivity) getActivity()).getSupportActionBar() : null;
    }

    /**
     * The cast checks on attach that the host implements NavigationCallbacks. If it does not, a
     * ClassCastException with a fixed message is thrown.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallbacks = (NavigationCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    /**
     * Stopping and shutting down releases the speech engine created in onCreateView. Clearing
     * mCallbacks drops the reference to the detaching activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
        mCallbacks = null;
    }

    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.btn_map) {
            // Builds a "StandardMap" node with id -1 from this node's title, background, query and
            // id, and passes the record id along so the map can show the same record.
            Node mapNode = new Node(-1, navigationNode.getTitle(), navigationNode.getBackground(), null, "StandardMap", navigationNode.getQuery(), navigationNode.getId());
            mCallbacks.onNavigationItemSelected(mapNode, id);
        } else if (v.getId() == R.id.btn_synth) {
            synthButton = (Button) rootView.findViewById(R.id.btn_synth);
            // Acts as a toggle. When idle it speaks the text with QUEUE_FLUSH, dropping any queued
            // speech, and shows the stop icon. While speaking it stops and restores the audio
            // icon.
            if (!textToSpeech.isSpeaking()) {
                textToSpeech.speak(synthText, TextToSpeech.QUEUE_FLUSH, null);
                synthButton.setBackgroundResource(R.drawable.icon_audio_stop);
            } else {
                textToSpeech.stop();
                synthButton.setBackgroundResource(R.drawable.btn_audio_color1);
            }
        } else if (v.getId() == R.id.txt_address) {
            // A geo URI with zero coordinates and the address as query lets a maps app search for
            // the address text.
            Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + ((TextView) rootView.findViewById(R.id.txt_address)).getText());
            Intent intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            getActivity().startActivity(intent);
        } else if (v.getId() == R.id.txt_phone) {
            // ACTION_CALL places the call directly rather than opening the dialer, which Android
            // allows only when the app holds the CALL_PHONE permission.
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + ((TextView) rootView.findViewById(R.id.txt_phone)).getText() ));
            startActivity(intent);
        } else if (v.getId() == R.id.txt_email) {
            // The address is passed as a one-element recipient array in EXTRA_EMAIL, and the
            // chooser lets the user pick the mail app.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/html");
            String[] email = new String[]{((TextView) rootView.findViewById(R.id.txt_email)).getText().toString()};
            intent.putExtra(Intent.EXTRA_EMAIL, email);
            startActivity(Intent.createChooser(intent, "Send Email"));
        } else if (v.getId() == R.id.txt_website) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String url = ((TextView) rootView.findViewById(R.id.txt_website)).getText().toString();
            if (!url.startsWith("http://") && !url.startsWith("https://")) url = "http://" + url;
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } else {
            // Reached by any other registered view, here the gallery slides. It opens a
            // "StandardGallery" child node that copies this node's fields and links back to it as
            // parent.
            Node gallery = new Node();
            gallery.setId(navigationNode.getId());
            gallery.setBackground(navigationNode.getBackground());
            gallery.setTitle(navigationNode.getTitle());
            gallery.setPageType("StandardGallery");
            gallery.setQuery(navigationNode.getQuery());
            gallery.setParent(navigationNode);
            gallery.setParentId(navigationNode.getId());
            // This local variable hides the field. An id of -1 falls back to the node's own id, so
            // the gallery always gets a real key.
            int id;
            if (this.id == -1)
               id = navigationNode.getId();
            else
               id = this.id;
            mCallbacks.onNavigationItemSelected(gallery, id);
        }
    }

    @Override
    public void onInit(final int status) {
        // Only logs the outcome. A failed start is not recorded, and the synth button stays
        // active.
        if (status == TextToSpeech.SUCCESS) {
            Log.d("CITYDEBUG", "TTS Initilization OK");
        } else {
            Log.e("CITYDEBUG", "TTS Initilization Failed!");
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
        // ViewPager reports as position the leftmost page in view, so during a swipe the checked
        // button stays on the left page until the next page fully arrives. With no radio buttons
        // the loop does nothing.
        RadioGroup radioGroup = (RadioGroup) rootView.findViewById(R.id.gallery_radio_group);
        int radios = radioGroup.getChildCount();
        for (int i = 0; i < radios; i++) {
            RadioButton radioButton = (RadioButton) radioGroup.getChildAt(i);
            radioButton.setChecked(i == position);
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
        return false;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d("CITYDEBUG", "Map Ready");
        // The map is kept in a field. MapsInitializer is given the application context, and any
        // exception it throws is only printed, so the marker listener is still registered.
        map = googleMap;
        try {
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        googleMap.setOnMarkerClickListener(this);
    }

    private class InnerWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.d("CITYDEBUG", "Page loaded, scrolled TOP");
        }
    }

    /**
     * doInBackground returns 0 on success, 1 on a URL or I/O error, and 2 when no Uri is given.
     * onPostExecute runs on the UI thread and acts on that code.
     */
    private class ImageDownloader extends AsyncTask<Uri, Integer, Long> {
        private ImageView imageView;
        private Uri downloadUri;

        public ImageDownloader(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected void onPostExecute(Long result) {
            // On success the image is decoded again from the saved file. If decoding fails the
            // slide stays empty; any non-zero result shows the placeholder instead.
            if (result == 0) {
                // Uses the same images directory that doInBackground writes to, since both
                // contexts come from rootView.
                File imagesFolder = StandardDetail.this.rootView.getContext().getDir("images", Context.MODE_PRIVATE);
                Log.d("CITYDEBUG", "Opening file: " + imagesFolder.getAbsolutePath() + pathSeparator + downloadUri.getLastPathSegment());
                Bitmap bmp = BitmapFactory.decodeFile(imagesFolder.getAbsolutePath() + pathSeparator + downloadUri.getLastPathSegment());
                if (bmp != null) {
                    imageView.setImageBitmap(bmp);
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
                // Stored in the field because onPostExecute needs the file name but receives only
                // the result code.
                this.downloadUri = params[0];
                if (downloadUri == null || downloadUri.equals(""))
                    return 2L;
                Log.d("CITYDEBUG", "Downloading: " + downloadUri);
                URL url = new URL(downloadUri.toString());
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                c.connect();
                c.getContentLength();
                int len, bytesRead = 0;
                InputStream input = c.getInputStream();
                File imagesFolder = context.getDir("images", Context.MODE_PRIVATE);
                // The file is named by the last path segment, so an existing file with that name
                // is overwritten.
                OutputStream output = new FileOutputStream(imagesFolder.getAbsolutePath() + pathSeparator + downloadUri.getLastPathSegment());
                byte[] buffer = new byte[1024];

                // Copies in 1024-byte chunks until read returns -1 at end of stream. bytesRead
                // only feeds the log line.
                while ((len = input.read(buffer)) > 0) {
                    output.write(buffer, 0, len);
                    bytesRead += len;
                }
                input.close();
                output.close();
                Log.d("CITYDEBUG", "Downloaded: " + bytesRead);

                // These checks only log; the return value still reports success.
                File checkFile = new File(imagesFolder.getAbsolutePath() + pathSeparator + downloadUri.getLastPathSegment());
                if (!checkFile.exists())
                    Log.e("CITYDEBUG", "SAVING WRONG!!!!!!!!!!!!!");
                if (!checkFile.canRead())
                    Log.e("CITYDEBUG", "CANNOT READ!!!!!!!!!!!!!");
                Log.d("CITYDEBUG", "File size: " + checkFile.length());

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

    /**
     * Pages are the ImageViews stored in sliderImages and are reused rather than recreated.
     * destroyItem must remove a view before instantiateItem adds it again, and isViewFromObject
     * compares identity because the view itself is the page key.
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
}
