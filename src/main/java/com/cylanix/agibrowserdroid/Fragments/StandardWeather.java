/*
 * Shows a weather forecast fetched from the OpenWeatherMap API: a banner icon and temperature for
 * now, a horizontal row of hourly cells and a list of days. Each onCreateView starts the hourly
 * download, whose result comes back on the main thread through OnAsyncCallback. displayHourly
 * parses that result and then starts the daily download, which displayDaily handles. Both parsers
 * clear and refill the lists that the two IconArrayAdapters were built on, then notify them. JSON
 * and network errors are only printed, leaving the screen as it was.
 */
package com.cylanix.agibrowserdroid.Fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cylanix.agibrowserdroid.Adapters.IconArrayAdapter;
import com.cylanix.agibrowserdroid.Helpers.AsyncCallback;
import com.cylanix.agibrowserdroid.MainActivity;
import com.cylanix.agibrowserdroid.R;
import com.cylanix.agibrowserdroid.navigation.NavigationCallbacks;
import com.cylanix.agibrowserdroid.navigation.Node;
import com.cylanix.agibrowserdroid.ui.HorizontalListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandardWeather extends CityFragment implements AsyncCallback {
    /**
     * Hourly and daily results are told apart by comparing the fetched address with apiHourlyURL,
     * so the two addresses must stay distinct strings.
     */
    public static String apiHourlyURL = "http://api.openweathermap.org/data/2.5/forecast?q=Civitavecchia,it&units=metric";
    public static String apiDailyURL = "http://api.openweathermap.org/data/2.5/forecast/daily?q=Civitavecchia,it&units=metric&cnt=7";
    private ImageView weatherBanner;
    private TextView weatherDay;
    private TextView weatherTemperature;
    /**
     * Set once a daily result is shown; a further daily result that arrives before updateDaily
     * clears the flag is dropped.
     */
    private boolean dailyDownloaded = false;
    /**
     * Each entry is [text, drawable name] for an IconArrayAdapter. The adapters keep these list
     * objects, so the lists are cleared and refilled, not replaced.
     */
    private List<String[]> hourlyConditions = new ArrayList<String[]>();
    List<String[]> dailyConditions = new ArrayList<String[]>();
    private IconArrayAdapter hourAdapter, dayAdapter;

    public static StandardWeather newInstance(Node navigationNode, Integer id) {
        StandardWeather fragment = new StandardWeather();
        fragment.navigationNode = navigationNode;
        fragment.id = id;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Views and adapters are made once, but the hourly download restarts on every call, so
        // each visit refreshes the forecast.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_standard_weather, container, false);
            weatherTemperature = (TextView) rootView.findViewById(R.id.weather_temperature);
            weatherBanner = (ImageView) rootView.findViewById(R.id.weather_banner);
            weatherDay = (TextView) rootView.findViewById(R.id.weather_day);

            if (navigationNode.getBackground() != null && !navigationNode.getBackground().trim().equals("")) {
                ImageView backgroundImageView = (ImageView) rootView.findViewById(R.id.fragment_background);
                Resources resources = getResources();
                try {
                    int resourceId = resources.getIdentifier(navigationNode.getBackground(), "drawable", getActivity().getPackageName());
                    backgroundImageView.setImageDrawable(resources.getDrawable(resourceId));
                } catch (Resources.NotFoundException nfe) {
                    Log.e(this.getClass().getName(), "Not Found: " + navigationNode.getBackground());
                }
            }
            HorizontalListView hourlyList = (HorizontalListView) rootView.findViewById(R.id.weather_hours);
            hourAdapter = new IconArrayAdapter(rootView.getContext(), R.layout.weather_hour_cell, R.id.w_c_text, R.id.w_c_image, hourlyConditions);
            hourlyList.setAdapter(hourAdapter);
            ListView dailyList = (ListView) rootView.findViewById(R.id.weather_days);
            dayAdapter = new IconArrayAdapter(rootView.getContext(), R.layout.image_text_row, R.id.row_text, R.id.row_image, dailyConditions);
            dailyList.setAdapter(dayAdapter);
        }
        updateHourly();
        return rootView;
    }

    /**
     * Maps the listed condition codes to an icon base name: 500 to 502 give w_rainy, 801 to 804
     * give w_cloudy, and 800 or any other code gives w_sunny. Callers add _mini for the small
     * cells.
     */
    private String getWeatherIcon(int condition) {
        String filename = "w_sunny";
        switch (condition) {
            case 500: {
                filename = "w_rainy";
                break;
            }
            case 501: {
                filename = "w_rainy";
                break;
            }
            case 502: {
                filename = "w_rainy";
                break;
            }
            case 800: {
                filename = "w_sunny";
                break;
            }
            case 801: {
                filename = "w_cloudy";
                break;
            }
            case 802: {
                filename = "w_cloudy";
                break;
            }
            case 803: {
                filename = "w_cloudy";
                break;
            }
            case 804: {
                filename = "w_cloudy";
                break;
            }
        }
        return filename;
    }

    private void updateHourly() {
        new StringDownloader(this).execute(Uri.parse(apiHourlyURL));
    }


    private void displayHourly(String content) {
        JSONObject weather = null;
        try {
            weather = new JSONObject(content);
            JSONArray list = weather.getJSONArray("list");
            // Entry 0 fills the banner and temperature. Up to nine more entries become hourly
            // cells, in place of those of an earlier visit.
            hourlyConditions.clear();
            for (int i = 0; i < list.length() && i < 10; i++) {
                if (i == 0) {
                    // Math.round gives a long that is cut to int, so 18.6 shows as 19°.
                    int currentTemperature = (int) Math.round(list.getJSONObject(i).getJSONObject("main").getDouble("temp"));
                    int currentIcon = list.getJSONObject(i).getJSONArray("weather").getJSONObject(0).getInt("id");
                    weatherTemperature.setText(Integer.toString(currentTemperature) + "°");
                    Resources resources = rootView.getContext().getResources();
                    int resourceId = resources.getIdentifier(getWeatherIcon(currentIcon), "drawable", rootView.getContext().getPackageName());
                    weatherBanner.setImageDrawable(resources.getDrawable(resourceId));
                } else {
                    // Characters 11 to 15 of dt_txt label each cell; that is the HH:mm part when
                    // the text reads yyyy-MM-dd HH:mm:ss.
                    String hour = list.getJSONObject(i).getString("dt_txt").substring(11, 16);
                    String icon = getWeatherIcon(list.getJSONObject(i).getJSONArray("weather").getJSONObject(0).getInt("id")) + "_mini";
                    hourlyConditions.add(new String[]{hour, icon});
                }
            }
            hourAdapter.notifyDataSetChanged();
        } catch (JSONException jexc) {
            jexc.printStackTrace();
        }
    }

    private void displayDaily(String content) {
        JSONObject weather = null;
        try {
            weather = new JSONObject(content);
            JSONArray list = weather.getJSONArray("list");
            // getWeekdays is indexed 1 to 7 with Calendar.SUNDAY as 1, matching DAY_OF_WEEK, and
            // index 0 is not used.
            String[] weekDays = new DateFormatSymbols().getWeekdays();
            Calendar cal = Calendar.getInstance();
            int currentWeekDay = cal.get(Calendar.DAY_OF_WEEK);
            dailyConditions.clear();
            // Entry 0 names today in weatherDay, and each later entry adds a row for the following
            // day. On a Saturday (7), entry 0 shows Saturday; the counter then reaches 8 and wraps
            // to 1, so entry 1 shows Sunday.
            for (int i = 0; i < list.length(); i++) {
                if (i == 0) {
                    weatherDay.setText(weekDays[currentWeekDay]);
                } else {
                    int dayIcon = list.getJSONObject(i).getJSONArray("weather").getJSONObject(0).getInt("id");
                    dailyConditions.add(new String[]{weekDays[currentWeekDay], getWeatherIcon(dayIcon) + "_mini"});
                }
                currentWeekDay++;
                if (currentWeekDay == 8)
                    currentWeekDay = 1;
            }
            dayAdapter.notifyDataSetChanged();
        } catch (JSONException jexc) {
            jexc.printStackTrace();
        }
    }

    /**
     * Clearing the flag lets the next daily result through.
     */
    private void updateDaily() {
        dailyDownloaded = false;
        new StringDownloader(this).execute(Uri.parse(apiDailyURL));
    }


    @Override
    public void onAttach(Activity activity) {
        // Tells MainActivity which node is shown; the activity must also implement
        // NavigationCallbacks, or attaching fails.
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(navigationNode);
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
     * Both downloads report here, told apart by the address fetched. Daily starts only after hourly
     * has been handled.
     */
    @Override
    public void OnAsyncCallback(Object caller, Object asyncResult) {
        // A failed download yields an empty string, which makes the JSONObject constructor throw,
        // so the display step prints the error and leaves the lists as they were.
        String result = asyncResult.toString();
        if (((StringDownloader) caller).downloadUri.toString().equals(apiHourlyURL)) {
            displayHourly(result);
            updateDaily();
        } else if (!dailyDownloaded) {
            dailyDownloaded = true;
            displayDaily(result);
        }
    }

    /**
     * Fetches one address as text on a background thread and reports it to the callback
     * afterwards. An AsyncTask runs only once, hence a new instance for each download.
     */
    private class StringDownloader extends AsyncTask<Uri, Integer, Long> {

        private String content;
        private Uri downloadUri;
        private AsyncCallback asyncCallback;

        public StringDownloader(AsyncCallback asyncCallback) {
            content = "";
            this.asyncCallback = asyncCallback;
        }

        @Override
        protected void onPostExecute(Long result) {
            asyncCallback.OnAsyncCallback(this, content);
        }

        @Override
        protected Long doInBackground(Uri... params) {
            HttpURLConnection connection = null;
            try {
                // downloadUri is set first so OnAsyncCallback can tell the request apart even when
                // connecting fails.
                downloadUri = params[0];
                URL url = new URL(downloadUri.toString());
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                // Lines are joined with no separator; in JSON, line breaks are only whitespace
                // between tokens.
                while ((line = in.readLine()) != null) {
                    content += line;
                }
                in.close();
            } catch (MalformedURLException mue) {
                mue.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } finally {
                // Also closes the response stream when reading it failed.
                if (connection != null) connection.disconnect();
            }
            // The Long result is not read; onPostExecute hands on content instead.
            return 1l;
        }
    }
}
