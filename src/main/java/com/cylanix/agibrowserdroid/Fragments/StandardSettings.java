/*
 * Shows a settings page whose seek bar sets the speech speed stored under "speech_speed" in the
 * default shared preferences. onCreateView moves the bar to the stored value when there is one.
 * onProgressChanged writes a new value only for changes made by the user, so setting the progress
 * in code does not write back. The two values are linked by speed = progress / 10 * 2.
 */
package com.cylanix.agibrowserdroid.Fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.cylanix.agibrowserdroid.MainActivity;
import com.cylanix.agibrowserdroid.R;
import com.cylanix.agibrowserdroid.navigation.NavigationCallbacks;
import com.cylanix.agibrowserdroid.navigation.Node;

public class StandardSettings extends CityFragment implements SeekBar.OnSeekBarChangeListener{
    public StandardSettings() {

    }

    public static StandardSettings newInstance(Node navigationNode, Integer id)
    {
        StandardSettings f = new StandardSettings();
        f.navigationNode = navigationNode;
        f.id = id;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                    Bundle savedInstanceState) {

        // A new view is inflated on every call and also kept in the rootView field, which
        // onProgressChanged uses to reach the preferences.
        View rootView = inflater.inflate(R.layout.fragment_standard_settings,
                container, false);

        this.rootView = rootView;

        if (navigationNode.getBackground() != null && !navigationNode.getBackground().trim().equals("")) {

            ImageView backgroundImageView = (ImageView) rootView.findViewById(R.id.img_background);
            Resources resources = getResources();
            try {
                final int resId = resources.getIdentifier(navigationNode.getBackground(), "drawable",
                        getActivity().getPackageName());
                backgroundImageView.setImageDrawable(resources.getDrawable(resId));
            } catch (Resources.NotFoundException nfe) {
                Log.e(getClass().getName(), "Not Found: " + navigationNode.getBackground());
            }
        }


        SeekBar speechRateBar = (SeekBar) rootView.findViewById(R.id.skb_speed);
        speechRateBar.setOnSeekBarChangeListener(this);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(rootView.getContext());

        // With no stored speed the bar keeps the position given by the layout.
        if (sp.contains("speech_speed"))
        {
            float currentSpeed = sp.getFloat("speech_speed", 1.0f);
            // Inverse of the mapping in onProgressChanged: a stored speed of 1.0 gives round(1.0 /
            // 2 * 10) = 5.
            speechRateBar.setProgress(Math.round((currentSpeed/2.0f) * 10.0f));
        }


        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).getSupportActionBar().setTitle(navigationNode.getTitle());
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

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        if (fromUser) {

            // Progress 5 gives 1.0 and progress 10 gives 2.0, so each step changes the speed by
            // 0.2.
            float newValue = ((progress/10.0f) * 2.0f);


            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(rootView.getContext());
            // commit writes the value synchronously, before this listener returns.
            sp.edit().putFloat("speech_speed", newValue).commit();

            Log.d("CITYDEBUG","New Value: " + progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
