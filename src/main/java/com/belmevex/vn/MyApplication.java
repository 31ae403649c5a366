package com.belmevex.vn;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.belmevex.vn.data.global.GlobalData;

import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the Options when the app's process starts, so that push messages find them even when
 * MainActivity has not run.
 */
public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        loadOptions();
    }

    /**
     * Stores the shipped default Options when none are stored, and hands the stored ones to
     * GlobalData.
     */
    private void loadOptions() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (!prefs.contains("Options")) {
            try (Scanner scanner = new Scanner(getResources().openRawResource(R.raw.options), "UTF-8")) {
                prefs.edit().putString("Options", scanner.useDelimiter("\\A").next()).apply();
            }
        }
        try {
            GlobalData.setOptions(new JSONObject(prefs.getString("Options", "")));
        } catch (JSONException e) {
            Log.e("MyApplication", "Options: " + e.getMessage());
        }
    }
}
