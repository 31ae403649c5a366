package com.belmevex.vn.data.global;

import android.content.Context;
import android.content.pm.PackageManager;

import com.belmevex.vn.R;
import com.belmevex.vn.data.object.UnusualPaperForGcm;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Values shared across the app: the push token, the alarm records gathered from push messages
 * until the Gcmtest popup is dismissed, and the Options settings.
 */
public class GlobalData {
    public enum picType { smalldog, dog }

    private static String gcmToken;
    private static boolean gcmMsgClear = true;
    private static List<UnusualPaperForGcm> unusualPaperForGcm = new ArrayList<>();
    private static String gcmstarttime = "";
    private static String gcmendtime = "";
    private static List<String> gcmdetail = new ArrayList<>();
    private static JSONObject options;

    public static int getId(picType type) {
        return type == picType.dog ? R.drawable.dog : R.drawable.smalldog;
    }

    /**
     * The application icon that the manifest gives, or 0 when the package is not found.
     */
    public static int getIconFromManifest(String packageName, Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0).icon;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * The raw resource named by a push's "sound", or the shipped alarm for an empty or unknown name.
     */
    public static int getSound(String name) {
        try {
            return R.raw.class.getField(name).getInt(null);
        } catch (Exception e) {
            return R.raw.alarm;
        }
    }

    public static String getGcmToken() {
        return gcmToken;
    }

    public static void setGcmToken(String token) {
        gcmToken = token;
    }

    public static boolean isGcmMsgClear() {
        return gcmMsgClear;
    }

    public static void setGcmMsgClear(boolean clear) {
        gcmMsgClear = clear;
    }

    public static List<UnusualPaperForGcm> getUnusualPaperForGcm() {
        return unusualPaperForGcm;
    }

    public static void setUnusualPaperForGcm(List<UnusualPaperForGcm> list) {
        unusualPaperForGcm = list;
    }

    public static String getGcmstarttime() {
        return gcmstarttime;
    }

    public static void setGcmstarttime(String time) {
        gcmstarttime = time;
    }

    public static void setGcmendtime(String time) {
        gcmendtime = time;
    }

    public static void setGcmdetail(List<String> detail) {
        gcmdetail = detail;
    }

    public static JSONObject getOptions() {
        return options;
    }

    public static void setOptions(JSONObject value) {
        options = value;
    }
}
