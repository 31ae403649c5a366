/*
 * Receives Firebase Cloud Messaging pushes and turns them into Android notifications, alarm
 * sounds, alarm windows and POST replies to a server. onMessageReceived takes the text and sound
 * from the notification payload or the data payload, then branches on the data key type. Plain
 * notifications are shown directly. Event notifications are deduplicated by title, queued and
 * answered. Test events are only answered, and distance warnings go to NotificationSoundService.
 * Pushes without a type are shown as text or, when they hold JSON, parsed into status entries that
 * build up in GlobalData and drive the alarm notification and window, while recent event titles
 * persist in private SharedPreferences.
 */
package com.belmevex.vn.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belmevex.vn.MainActivity;
import com.belmevex.vn.R;
import com.belmevex.vn.activities.BonusPointActivity;
import com.belmevex.vn.activities.Gcmtest;
import com.belmevex.vn.data.global.GlobalData;
import com.belmevex.vn.data.object.NotificationEventData;
import com.belmevex.vn.data.object.UnusualPaperForGcm;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// This class handle Firebase notification service

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Rolling id for single event notifications, shared by every instance because it is static.
     * Each use steps it with (n % 50) + 1: starting from 1 the first post gets 2, 49 gives 50, and
     * 50 wraps to 1. So ids stay within 1..50, and an older notification with the same id is
     * replaced.
     */
    private static int notificationCounter = 1;
    /**
     * Fixed id of the merged previous-day summary, so each newer summary replaces the one before
     * it instead of stacking.
     */
    private static final int MERGED_NOTIFICATION_ID = 999;
    /**
     * Event entries waiting to be shown. A copy-on-write list iterates over a snapshot, so the
     * delayed thread in handleMultipleNotifications can remove entries while another call adds to
     * the list or loops over it.
     */
    private List<NotificationEventData> notificationDataList = new CopyOnWriteArrayList<>();
    /**
     * Preference key whose value is the text of a JSON array of recent event titles, written by
     * saveNotificationTitle and read by isDuplicated.
     */
    private static final String KEY_NOTIFICATION_TITLES = "notification_titles";
    private static final String PREFERENCES_NAME = "notification_prefs";
    private static final String TAG = "FCM Service"; // set Log tag
    private static Queue<String> notificationTitleQueue = new LinkedList<>(); // Queue to save title
    /**
     * Size of the last previous-day batch, set by the delayed thread just before it posts the
     * merged notification.
     */
    private static int precount = 0;

    /**
     * Called once for each incoming push. The displayed text prefers the notification payload
     * body; without that payload it falls back to the data key message, then to body. The sound
     * comes from the notification payload, which may be null, or from the data key sound.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Context mContext = getApplicationContext();

        Log.e(TAG, "RemoteMessage: " + remoteMessage);
        Log.e(TAG, "From: " + remoteMessage.getFrom());

        String msg = "";
        String sound = "";
        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.e(TAG, "Notification Message Body: " + remoteMessage.getNotification().getBody());
            msg = remoteMessage.getNotification().getBody();
            sound = remoteMessage.getNotification().getSound();
        }
        else {
            if(remoteMessage.getData().get("message")!=null){
                Log.e(TAG, "Notification Message Body: " + remoteMessage.getData().get("message"));
                msg = remoteMessage.getData().get("message");
            }
            else {
                Log.e(TAG, "Notification Message Body: " + remoteMessage.getData().get("body"));
                msg = remoteMessage.getData().get("body");
            }
            // Objects.toString turns a missing sound key into an empty string instead of null, so
            // later sound lookups get a string.
            sound = Objects.toString(remoteMessage.getData().get("sound"), "");
        }

        // Check if message contains a data payload.
        Map<String, String> data = remoteMessage.getData();
        // Each data field keeps this empty default when its key is absent, so the calls below
        // receive empty strings rather than null.
        String event_id = "";
        String device_id = "";
        String type = "";
        String content = "";
        String notificationTitle = "";
        String createTime = "";
        // Passed unchanged as the version field of every reply that makeResponseJSON builds.
        String version = "56";
            if (data.get("device_id") != null){
                device_id = data.get("device_id");
                Log.e(TAG, "Notification device_id: " + device_id);
            }

            if (data.get("event_id") != null){
                event_id = data.get("event_id");
                Log.e(TAG, "Notification event_id: " + event_id);
            }

            if (data.get("content") != null){
                content = data.get("content");
                Log.e(TAG, "Notification content: " + content);
            }

            if (data.get("title") != null) {
                notificationTitle = data.get("title");
                Log.e(TAG, "Notification Title: " + notificationTitle);
            }

            if (data.get("created_time") != null) {
                createTime = data.get("created_time");
                Log.e(TAG, "Create Time: " + createTime);
            }

        if (data.containsKey("type")) {
            // Get type if it exists
            // "notification" -> show notification title and body
            // "notificationevent" -> show event notifications (today's singly, the previous day's merged) and reply to server
            // "distance_warning" -> show warning alert
            type = data.get("type").toLowerCase();
            Log.e(TAG, "Notification type: " + type);

            // Process the data as needed
            switch (type) {
                // The case labels are compared with the lower-cased type, so NotificationEvent and
                // notificationevent take the same branch.
                case "notification":
                    try {
                        showNotificationTitleAndBody(mContext, notificationTitle, msg, data.get("url"));
                    } catch (Exception e) {
                        Log.e(TAG, "Exception: " + e.getMessage());
                        e.printStackTrace();
                    }
                    break;
                case "notificationevent":
                    try {
                        // A title already among the stored recent titles is neither shown nor
                        // stored again, but the reply is still posted, so both paths send one.
                        if(isDuplicated(notificationTitle)){
                            sendPostRequest(makeResponseJSON(type, notificationTitle, msg, device_id, event_id, version));
                            Log.e("notification","duplicated");
                        }
                        else{
                            // The title is stored before the event is shown. If
                            // showNotificationEvent throws, the title still counts as seen on
                            // later pushes, and the reply on the next line is skipped because
                            // control jumps to the catch.
                            saveNotificationTitle(notificationTitle);
                            showNotificationEvent(mContext, content, notificationTitle, msg, device_id, event_id, sound, createTime);
                            sendPostRequest(makeResponseJSON(type, notificationTitle, msg, device_id, event_id, version));
                            Log.e("notification","not duplicated");
                        }

                    } catch (Exception e) {
                        Log.e(TAG, "Exception: " + e.getMessage());
                        e.printStackTrace();
                    }
                    break;
                // Test events skip deduplication and display and only send the reply.
                case "notificationevent_test":
                    try {
                        sendPostRequest(makeResponseJSON(type, notificationTitle, msg, device_id, event_id, version));
                    } catch (Exception e) {
                        Log.e(TAG, "Exception: " + e.getMessage());
                        e.printStackTrace();
                    }
                    break;
                case "distance_warning":
                    // Read straight from the data map, unlike the defaults above, so these are
                    // null when the keys are missing.
                    String title = data.get("title");
                    String warningContent = data.get("content");
                    Intent serviceIntent = new Intent(MyFirebaseMessagingService.this, NotificationSoundService.class);
                    serviceIntent.putExtra("title", title);
                    serviceIntent.putExtra("content", warningContent);
                    // NotificationSoundService gets the start action when getState returns 0, and
                    // the add_notification action in every other case.
                    if(NotificationSoundService.getState() == 0)
                        serviceIntent.setAction("music.action.start");
                    else
                        serviceIntent.setAction("music.action.add_notification");
                    try{
                        // From Android O on, the service is started through
                        // startForegroundService; earlier versions use startService. A failure to
                        // start is only printed, and the broadcast below still runs.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            MyFirebaseMessagingService.this.startForegroundService(serviceIntent);
                        else
                            MyFirebaseMessagingService.this.startService(serviceIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Update the UI in MainActivity
                    if (MainActivity.isActivityVisible() && !NotificationSoundService.hasNotification(title, warningContent)) {
                        // If MainActivity is visible, update its UI (Set text view text)
                        Intent i = new Intent().putExtra("title", title).putExtra("content", warningContent).putExtra("type", type).setAction("Activity_Broadcast");
                        // LocalBroadcastManager delivers only to receivers registered in this
                        // process for the action Activity_Broadcast. It is sent only while
                        // MainActivity reports itself visible and hasNotification returns false
                        // for this title and content.
                        LocalBroadcastManager.getInstance(MyFirebaseMessagingService.this).sendBroadcast(i);
                    }
                    break;
                // Any other type is only logged; nothing is shown or sent.
                default:
                    // Handle other types or provide a default behavior
                    Log.e(TAG, "Invalid type");
                    break;
            }
        } else {
            // Pushes without a type: a msg with no opening brace is shown as plain text, and one
            // containing a brace is parsed as JSON status data. A null msg makes indexOf throw,
            // and that exception, like any from either path, is only logged.
            try {
                Log.i("eup","msg:"+msg);
                if (msg.indexOf("{") < 0) {
                    showTextNotification(mContext, msg, sound);
                } else {
                    processMessageAbnormal(mContext, msg, sound);
                }
            } catch (Exception ex) {
                Log.d("GCMRECIEVED", ex.toString());
            }
        }

    }

    /**
     * Queues the event and classifies the whole queue at once, so when it is shown depends on
     * created_time: today's events appear right away and previous-day events after the delay.
     */
    private void showNotificationEvent(Context context, String content, String notificationTitle,String msgBody, String deviceID, String eventID, String sound,String createTime) throws ParseException {

        NotificationEventData notificationData = new NotificationEventData(content, notificationTitle, msgBody,deviceID, eventID,sound, createTime);
        notificationDataList.add(notificationData);

        handleMultipleNotifications(context);
    }

    /**
     * Splits the queued events by created_time against local midnight. For example, a call on day
     * D at 10:00 puts an event from D-1 at 15:00 in the previous-day list and one from D at 09:00
     * in today's list. The bounds are strict, so an event stamped exactly at a midnight fits
     * neither list. A ParseException from any entry ends the method before any thread starts or
     * anything is shown.
     */
    private void handleMultipleNotifications(Context context) throws ParseException {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date todayStart = calendar.getTime();

        // Moving the same calendar back one day gives the previous midnight, so todayStart must be
        // read before this step.
        calendar.add(Calendar.DATE, -1);
        Date previousDayStart = calendar.getTime();

        List<NotificationEventData> todayNotifications = new ArrayList<>();
        List<NotificationEventData> previousDayNotifications = new ArrayList<>();

        for (NotificationEventData data : notificationDataList) {
            Date createTime = data.getCreateTimeAsDate();

            // Both tests are checked for every entry; with strict bounds an entry can match at
            // most one of them.
            if (createTime.before(todayStart) && createTime.after(previousDayStart)) {
                previousDayNotifications.add(data);
            }

            if (createTime.after(todayStart)) {
                todayNotifications.add(data);
            }
        }
        // Start a new thread to handle the previous day's notifications after a 2-minute delay
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each call starts its own thread over the previous-day entries present at
                    // that moment. If such events arrive a minute apart, the first thread shows a
                    // count of 1 after two minutes. A minute later the second thread shows 2 under
                    // the same id, because the first entry was still queued when the second call
                    // built its list.
                    Thread.sleep(120 * 1000);
                    if (!previousDayNotifications.isEmpty()) {
                        precount=previousDayNotifications.size();
                        showMergedNotification(context, precount);
                        // Removal follows the post, so the entries counted in this summary leave
                        // the queue, while entries queued in the meantime stay for a later call.
                        notificationDataList.removeAll(previousDayNotifications);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        // Show individual notifications for today
        for (NotificationEventData data : todayNotifications) {
            // Each of today's events gets its own notification; removing them right after keeps a
            // later call from showing them twice.
            showSingleNotification(context, data.getContent(), data.getTitle(), data.getBody(),data.getDevice_id(), data.getEvent_id(), data.getSound());
        }

        // Remove today's notifications from the list
        notificationDataList.removeAll(todayNotifications);
    }

    /**
     * Posts a silent summary with the count of unread previous-day events; tapping it opens
     * MainActivity.
     */
    private void showMergedNotification(Context context, int count) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 and an intent without extras match showSingleNotification, so the event
        // notifications reuse one PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        // setSilent keeps the summary from sounding or vibrating, unlike single events, which use
        // the default notification sound.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "event_channel_id")
                .setContentTitle("Sự kiện chưa đọc")
                .setContentText("Bạn có " + count + " thông báo chưa đọc")
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setSilent(true)
                .setSmallIcon(R.drawable.tool_eup_logo_small);

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O. Creating a channel that already exists leaves the
        // user's settings for it unchanged, so repeating the call on every post keeps the existing
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("event_channel_id", "event_channel_name", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(MERGED_NOTIFICATION_ID, builder.build());

    }

    /**
     * Posts one event on the shared event channel with the default notification sound. The content
     * and id arguments are not shown, and the notification id comes from notificationCounter.
     */
    private void showSingleNotification(Context context, String content, String notificationTitle,String msgBody, String deviceID, String eventID, String sound) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "event_channel_id")
                .setContentTitle(notificationTitle)
                .setContentText(msgBody)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.tool_eup_logo_small);

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("event_channel_id", "event_channel_name", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // Must run before notify so the id advances even if the post later fails; see the field
        // for the 1..50 cycle.
        notificationCounter = (notificationCounter % 50) + 1;
        notificationManager.notify(notificationCounter, builder.build());
    }

    /**
     * Parses msg as a JSON object whose result field is read as a string and parsed again as a
     * JSON array of status records. Each record becomes one entry appended to the list kept in
     * GlobalData, and a flag per status kind marks what this push held. After the loop, the
     * Options preference decides whether an alarm notification is posted and, while MainActivity
     * is hidden, whether an alarm window opens. A parse error or a missing field throws out to the
     * caller's catch.
     */
    private void processMessageAbnormal(Context context, String msg, String sound) throws Exception {
        JSONObject jsonObj = new JSONObject(msg);
        JSONArray jsonArr = new JSONArray(jsonObj.getString("result"));
        List<UnusualPaperForGcm> upList;
        UnusualPaperForGcm up;
        JSONObject jObj;

        boolean isSpeed = false;
        boolean isTemperature = false;
        boolean isFence_Error = false;
        boolean isImproperStay = false;
        boolean isStayLong = false;
        boolean isDrivingTime = false;      //連続運転
        boolean isLostContact = false;      //断信
        boolean isPowerOff = false;         //電源OFF
        boolean isTirePressure = false;     //タイヤ空気圧低下
        boolean isMaintenance = false;      //車載器異常
        boolean isFuelPourWithdraw = false; //給油・抜油
        boolean isLostSignalCamera = false; //カメラ信号切れ
        boolean isLostTemperature = false;  //温度信号切れ
        boolean isTrailerDisconnect = false;//トレーラー切断
        boolean isOpenDoorTime = false;     //ドア
        boolean isLostACCSetting		= false;//リアルタイムACCアナウンス

        for (int i=0; i<jsonArr.length(); i++)
        {
            jObj = jsonArr.getJSONObject(i);

            upList = new ArrayList<>();
            List<String> detailList = new ArrayList<>();

            // While GlobalData's clear flag is set, the first record starts a fresh list and
            // resets the start time and detail list. The flag is cleared here, so later records in
            // the same loop append. Without the flag, records keep adding to the stored list, and
            // the alarm text grows across pushes until the flag is set again.
            if (GlobalData.isGcmMsgClear()) {
                upList.clear();
                GlobalData.setGcmMsgClear(false);
                GlobalData.setGcmstarttime("");
                detailList.clear();
                GlobalData.setGcmdetail(detailList);
            } else {
                upList = GlobalData.getUnusualPaperForGcm();
            }

            up = new UnusualPaperForGcm();

            // Driver label: an empty Car_Driver gives the number alone, an empty Car_Number gives
            // the driver alone, and two values give both, so driver A with number 12 gives A, 12.
            // With both empty the first branch applies and the label is empty.
            if (jObj.getString("Car_Driver").equals("")) {
                up.setDriver(jObj.getString("Car_Number"));
            }
            else if (jObj.getString("Car_Number").equals("")) {
                up.setDriver(jObj.getString("Car_Driver"));
            }
            else {
                up.setDriver(jObj.getString("Car_Driver") + ", " + jObj.getString("Car_Number"));
            }
            up.setDateT(jObj.getString("Log_DTime"));

            up.setUnicode(jObj.getString("Car_Unicode"));
            // Car_Status is kept raw on the entry and then selects the title, the number text and
            // one flag. A value outside the listed codes still adds an entry, but with no title,
            // no number and no flag.
            up.setAbnormalStatus(jObj.getString("Car_Status"));
            if (jObj.getString("Car_Status").equals("1"))       //速度異常
            {
                isSpeed = true;
                up.setTitle(getResources().getString(R.string.Speed));
                up.setNumber(getResources().getString(R.string.speed)+":" + jObj.getString("Car_StatusInfo"));
            }
            else if (jObj.getString("Car_Status").equals("2"))  //アイドリング異常
            {
                isStayLong = true;
                up.setTitle(getResources().getString(R.string.StalledTooLongSound));
                if (jObj.getString("Car_StatusInfo").equals("")){
                    // An empty Car_StatusInfo is shown as the worktime string, a colon, 30 and the
                    // seconds string.
                    up.setNumber(getResources().getString(R.string.worktime) + ":" + "30" + getResources().getString(R.string.seconds));
                } else {
                    up.setNumber(getResources().getString(R.string.worktime) + ":" + jObj.getString("Car_StatusInfo"));
                }
            }
            else if (jObj.getString("Car_Status").equals("3"))  //温度異常
            {
                isTemperature = true;
                up.setTitle(getResources().getString(R.string.temUnusaul));
                // Braces are removed and the rest is split on commas, one reading per part. Parts
                // containing null are skipped, and index 3 gets no Temp2 suffix. With parts 5,
                // null and 7, two readings are appended, each as the Temp string, the value, the
                // Temp2 string and a comma.
                String[] str = jObj.getString("Car_StatusInfo").replace("{", "").replace("}", "").split(",");
                String stmp = "";
                // This check uses GlobalData.getOptions, not the Options preference read after the
                // loop; Window and Ring must both be true for the cumulative time to lead the
                // text.
                if (GlobalData.getOptions().getJSONObject("TemperatureSetting").getBoolean("Window") &&
                        GlobalData.getOptions().getJSONObject("TemperatureSetting").getBoolean("Ring")) {
                    stmp = getResources().getString(R.string.cumulativeTime) + ":" + jObj.getString("TempKeepTime") + ",";
                }

                for (int j = 0; j < str.length; j++) {
                    if (str[j].indexOf("null") < 0) {
                        if (j == 3) {
                            stmp += getResources().getString(R.string.Temp) + str[j] + ",";
                        } else {
                            stmp += getResources().getString(R.string.Temp) + str[j] + getResources().getString(R.string.Temp2) + ",";
                        }
                    }
                }
                // substring drops the comma added after the last reading.
                up.setNumber(stmp.substring(0, stmp.length() - 1));
            }
            else if (jObj.getString("Car_Status").equals("4"))  //逸脱
            {
                isFence_Error = true;
                // FenceType defaults to 1 and is parsed as an integer, so a non-numeric value
                // throws. A value of 4 sets isTrailerDisconnect and switches the title, while
                // isFence_Error is set as well.
                int fenceType = 1;
                if (jObj.has("FenceType")) {
                    String strFenceType = Objects.toString(jObj.get("FenceType"), "1");
                    fenceType = Integer.parseInt(strFenceType);
                }
                if (fenceType == 4) {
                    isTrailerDisconnect = true;
                    up.setTitle(getResources().getString(R.string.trailerAbnormalDisconnect));
                } else {
                    up.setTitle(getResources().getString(R.string.unusualFence));
                }
                up.setNumber(jObj.getString("Car_StatusInfo"));
            }
            else if (jObj.getString("Car_Status").equals("5"))  //不適停留
            {
                isImproperStay = true;
                up.setTitle(getResources().getString(R.string.improper));
                // Commas in the status info become line breaks so each part sits on its own line
                // in the alarm text.
                up.setNumber(jObj.getString("Car_StatusInfo").replace(",", "\n"));
            }
            else if (jObj.getString("Car_Status").equals("6"))  //運転時間異常
            {
                isDrivingTime = true;
                up.setTitle(getResources().getString(R.string.driveTime));
                up.setNumber(jObj.getString("Car_StatusInfo").replace(",", "\n"));
            }
            else if (jObj.getString("Car_Status").equals("7"))  //使用時間異常
            {
                // Status 7 shares isDrivingTime with status 6, so both are governed by
                // DrivingTimeSetting below.
                isDrivingTime = true;
                up.setTitle(getResources().getString(R.string.useTime));
                up.setNumber(jObj.getString("Car_StatusInfo").replace(",", "\n"));
            }
            else if (jObj.getString("Car_Status").equals("8"))  //タイヤ空気圧低下
            {
                isTirePressure = true;
                up.setTitle(getResources().getString(R.string.tirePressure));
                up.setNumber(jObj.getString("Car_StatusInfo").replace(",", "\n"));
            }
            else if (jObj.getString("Car_Status").equals("9"))  //車載器異常
            {
                isMaintenance	= true;
                up.setTitle(getResources().getString(R.string.maintenance));
                up.setNumber(jObj.getString("Car_StatusInfo").replace(",", "\n"));
            }
            else if (jObj.getString("Car_Status").equals("12"))		//Lost_contact
            {
                isLostContact = true;
                up.setTitle(getResources().getString(R.string.lostcontact));
                up.setNumber(jObj.getString("Car_StatusInfo"));
            }
            else if (jObj.getString("Car_Status").equals("13"))		//Power_Off
            {
                isPowerOff = true;
                up.setTitle(getResources().getString(R.string.powerOff));
                up.setNumber(jObj.getString("Car_StatusInfo"));
            }
            else if (jObj.getString("Car_Status").equals("10"))		//Fuel_pour
            {
                isFuelPourWithdraw = true;
                up.setTitle(getResources().getString(R.string.fuel_pour));
                up.setNumber(jObj.getString("Car_StatusInfo"));
            }
            else if (jObj.getString("Car_Status").equals("11"))		//Fuel_withdraw
            {
                isFuelPourWithdraw = true;
                up.setTitle(getResources().getString(R.string.fuel_withdraw));
                up.setNumber(jObj.getString("Car_StatusInfo"));
            } else if (jObj.getString("Car_Status").equals("15"))	// lost_signal_camera
            {
                isLostSignalCamera = true;
                up.setTitle(getResources().getString(R.string.lost_signal_camera));
                up.setNumber(jObj.getString("Car_StatusInfo"));
            } else if (jObj.getString("Car_Status").equals("16")) // lost_signal_temperature
            {
                isLostTemperature = true;
                up.setTitle(getResources().getString(R.string.lost_signal_temperature));
                up.setNumber(jObj.getString("Car_StatusInfo"));
            } else if (jObj.getString("Car_Status").equals("17")) // fuel data low
            {
                // Statuses 10, 11 and 17 all set isFuelPourWithdraw, so they share one flag and
                // one branch in the checks below.
                isFuelPourWithdraw = true;
                up.setTitle(getResources().getString(R.string.fuel_data_low));
                up.setNumber(jObj.getString("Car_StatusInfo"));
            } else if (jObj.getString("Car_Status").equals("18")) // OpenDoorTimeOut
            {
                isOpenDoorTime = true;
                up.setTitle(getResources().getString(R.string.abnormal_open_door));
                up.setNumber(jObj.getString("Car_StatusInfo"));
            } else if (jObj.getString("Car_Status").equals("19")) // abnormal message of ACC
            {
                isLostACCSetting = true;
                up.setTitle(getResources().getString(R.string.lost_acc));
                up.setNumber(jObj.getString("Car_StatusInfo"));
            }

            // OnlyShowContent is set only when present, so an entry without it keeps the class
            // default.
            if(jObj.has("OnlyShowContent"))
            {
                up.setOnlyShowContent(jObj.getBoolean("OnlyShowContent"));
            }

            upList.add(up);

            // The whole list is stored back after every record, so GlobalData holds the entries
            // kept from earlier pushes plus those of this one.
            GlobalData.setUnusualPaperForGcm(upList);

            // The start time comes only from the first record after a reset, while the end time
            // follows the latest record processed.
            if (GlobalData.getGcmstarttime().equals("")) {
                GlobalData.setGcmstarttime(jObj.getString("Log_DTime"));
            }
            GlobalData.setGcmendtime(jObj.getString("Log_DTime"));
        }
        // Options is read from the default preferences, not from GlobalData; if the entry is
        // missing, the JSONObject constructor throws and no alarm is shown.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyFirebaseMessagingService.this);
        JSONObject jsonObject =new JSONObject(prefs.getString("Options", ""));
        Log.e(TAG, "GlobalData.getOptions: " + prefs.getString("Options", "test324"));
        // Each settings object is read before its flag is tested, so Options must hold every
        // object named up to the first branch that matches. If one is missing, this throws and no
        // alarm notification is shown. The first match wins, and every branch makes the same call,
        // so showAlarmNotification runs at most once per message. Fuel alarms (10, 11, 17) need no
        // Ring setting. isTirePressure and isMaintenance are not tested here, so those statuses
        // alone post nothing.
        if (jsonObject.getJSONObject("SpeedDefSetting").getBoolean("Ring") && isSpeed) {	//速度異常
            showAlarmNotification(isSpeed, isStayLong, isTemperature, isFence_Error, isImproperStay, isDrivingTime, isTirePressure, isMaintenance, isLostContact, isPowerOff, isFuelPourWithdraw, isLostSignalCamera, isLostTemperature, isTrailerDisconnect, isOpenDoorTime, isLostACCSetting, context, sound);
        }else if (jsonObject.getJSONObject("StaylongMinSetting").getBoolean("Ring") && isStayLong) {	//アイドリング異常
            showAlarmNotification(isSpeed, isStayLong, isTemperature, isFence_Error, isImproperStay, isDrivingTime, isTirePressure, isMaintenance, isLostContact, isPowerOff, isFuelPourWithdraw, isLostSignalCamera, isLostTemperature, isTrailerDisconnect, isOpenDoorTime, isLostACCSetting, context, sound);
        }else if (jsonObject.getJSONObject("TemperatureSetting").getBoolean("Ring") && isTemperature) {	//温度異常
            showAlarmNotification(isSpeed, isStayLong, isTemperature, isFence_Error, isImproperStay, isDrivingTime, isTirePressure, isMaintenance, isLostContact, isPowerOff, isFuelPourWithdraw, isLostSignalCamera, isLostTemperature, isTrailerDisconnect, isOpenDoorTime, isLostACCSetting, context, sound);
        }else if (jsonObject.getJSONObject("Fence_ErrorSetting").getBoolean("Ring") && isFence_Error) {  //逸脱
            showAlarmNotification(isSpeed, isStayLong, isTemperature, isFence_Error, isImproperStay, isDrivingTime, isTirePressure, isMaintenance, isLostContact, isPowerOff, isFuelPourWithdraw, isLostSignalCamera, isLostTemperature, isTrailerDisconnect, isOpenDoorTime, isLostACCSetting, context, sound);
        }else if (jsonObject.getJSONObject("ImproperStaySetting").getBoolean("Ring") && isImproperStay) {  //不適停留
            showAlarmNotification(isSpeed, isStayLong, isTemperature, isFence_Error, isImproperStay, isDrivingTime, isTirePressure, isMaintenance, isLostContact, isPowerOff, isFuelPourWithdraw, isLostSignalCamera, isLostTemperature, isTrailerDisconnect, isOpenDoorTime, isLostACCSetting, context, sound);
        }else if (jsonObject.getJSONObject("DrivingTimeSetting").getBoolean("Ring") && isDrivingTime) {  //運転時間異常
            showAlarmNotification(isSpeed, isStayLong, isTemperature, isFence_Error, isImproperStay, isDrivingTime, isTirePressure, isMaintenance, isLostContact, isPowerOff, isFuelPourWithdraw, isLostSignalCamera, isLostTemperature, isTrailerDisconnect, isOpenDoorTime, isLostACCSetting, context, sound);
        }else if (jsonObject.getJSONObject("LostContactSetting").getBoolean("Ring") && isLostContact) {  //断信
            showAlarmNotification(isSpeed, isStayLong, isTemperature, isFence_Error, isImproperStay, isDrivingTime, isTirePressure, isMaintenance, isLostContact, isPowerOff, isFuelPourWithdraw, isLostSignalCamera, isLostTemperature, isTrailerDisconnect, isOpenDoorTime, isLostACCSetting, context, sound);
        }else if (jsonObject.getJSONObject("PowerOffSetting").getBoolean("Ring") && isPowerOff) {  //電源OFF
            showAlarmNotification(isSpeed, isStayLong, isTemperature, isFence_Error, isImproperStay, isDrivingTime, isTirePressure, isMaintenance, isLostContact, isPowerOff, isFuelPourWithdraw, isLostSignalCamera, isLostTemperature, isTrailerDisconnect, isOpenDoorTime, isLostACCSetting, context, sound);
        }else if (isFuelPourWithdraw) {  //燃料異常
            showAlarmNotification(isSpeed, isStayLong, isTemperature, isFence_Error, isImproperStay, isDrivingTime, isTirePressure, isMaintenance, isLostContact, isPowerOff, isFuelPourWithdraw, isLostSignalCamera, isLostTemperature, isTrailerDisconnect, isOpenDoorTime, isLostACCSetting, context, sound);
        }else if (jsonObject.getJSONObject("LostSignalCamera").getBoolean("Ring") && isLostSignalCamera) {
            showAlarmNotification(isSpeed, isStayLong, isTemperature, isFence_Error, isImproperStay, isDrivingTime, isTirePressure, isMaintenance, isLostContact, isPowerOff, isFuelPourWithdraw, isLostSignalCamera, isLostTemperature, isTrailerDisconnect, isOpenDoorTime, isLostACCSetting, context, sound);
        }else if (jsonObject.getJSONObject("LostTemperature").getBoolean("Ring") && isLostTemperature) {
            showAlarmNotification(isSpeed, isStayLong, isTemperature, isFence_Error, isImproperStay, isDrivingTime, isTirePressure, isMaintenance, isLostContact, isPowerOff, isFuelPourWithdraw, isLostSignalCamera, isLostTemperature, isTrailerDisconnect, isOpenDoorTime, isLostACCSetting, context, sound);
        }else if (jsonObject.getJSONObject("OpenDoorTime").getBoolean("Ring") && isOpenDoorTime) {    //ドア
            showAlarmNotification(isSpeed, isStayLong, isTemperature, isFence_Error, isImproperStay, isDrivingTime, isTirePressure, isMaintenance, isLostContact, isPowerOff, isFuelPourWithdraw, isLostSignalCamera, isLostTemperature, isTrailerDisconnect, isOpenDoorTime, isLostACCSetting, context, sound);
        }else if (jsonObject.getJSONObject("LostAccSetting").getBoolean("Ring") && isLostACCSetting) {  //ACC OFF
            showAlarmNotification(isSpeed, isStayLong, isTemperature, isFence_Error, isImproperStay, isDrivingTime, isTirePressure, isMaintenance, isLostContact, isPowerOff, isFuelPourWithdraw, isLostSignalCamera, isLostTemperature, isTrailerDisconnect, isOpenDoorTime, isLostACCSetting, context, sound);
        }

        // The window chain runs only while MainActivity is not visible and opens at most one
        // window, for the first setting that matches. Unlike the ring chain, it reads
        // FuelPourWithdrawSetting for fuel statuses. A missing settings object ahead of the first
        // match throws and no window opens.
        if (!MainActivity.isActivityVisible()) {
            if (jsonObject.getJSONObject("SpeedDefSetting").getBoolean("Window") && isSpeed) {	//速度異常
                showAlarmWindow();
            } else if (jsonObject.getJSONObject("StaylongMinSetting").getBoolean("Window") && isStayLong) {	//アイドリング異常
                showAlarmWindow();
            } else if (jsonObject.getJSONObject("TemperatureSetting").getBoolean("Window") && isTemperature) {	//温度異常
                showAlarmWindow();
            } else if (jsonObject.getJSONObject("Fence_ErrorSetting").getBoolean("Window") && isFence_Error) {  //逸脱
                showAlarmWindow();
            } else if (jsonObject.getJSONObject("ImproperStaySetting").getBoolean("Window") && isImproperStay) {  //不適停留
                showAlarmWindow();
            } else if (jsonObject.getJSONObject("DrivingTimeSetting").getBoolean("Window") && isDrivingTime) {  //運転時間異常
                showAlarmWindow();
            } else if (jsonObject.getJSONObject("LostContactSetting").getBoolean("Window") && isLostContact) {  //断信
                showAlarmWindow();
            } else if (jsonObject.getJSONObject("PowerOffSetting").getBoolean("Window") && isPowerOff) {  //電源OFF
                showAlarmWindow();
            } else if (jsonObject.getJSONObject("FuelPourWithdrawSetting").getBoolean("Window") && isFuelPourWithdraw) {  //燃料異常
                showAlarmWindow();
            } else if (jsonObject.getJSONObject("LostSignalCamera").getBoolean("Window") && isLostSignalCamera) { //カメラ信号切れ
                showAlarmWindow();
            } else if (jsonObject.getJSONObject("LostTemperature").getBoolean("Window") && isLostTemperature) { //温度信号切れ
                showAlarmWindow();
            } else if (jsonObject.getJSONObject("OpenDoorTime").getBoolean("Window") && isOpenDoorTime) {    //ドア
                showAlarmWindow();
            } else if (jsonObject.getJSONObject("LostAccSetting").getBoolean("Window") && isLostACCSetting) {  //ACC OFF
                showAlarmWindow();
            }
        }
    }

    /**
     * Builds one alarm notification that lists every entry in GlobalData's list, not only this
     * push's records. The flags choose the line format and which Ring setting decides the sound.
     * Any failure inside is logged and nothing is posted.
     */
    private void showAlarmNotification(boolean isSpeed, boolean isStayLong, boolean isTemperature, boolean isFence_Error, boolean isImproperStay,  boolean isDrivingTime, boolean isTirePressure, boolean isMaintenance, boolean isLostContact, boolean isPowerOff, boolean isFuelPourWithdraw, boolean isLostSignalCamera, boolean isLostTemperature, boolean isTrailerDisconnect, boolean isOpenDoorTime, boolean isLostACCSetting, Context context, String sound) {
        try {
            // Fixed id, so each alarm notification replaces the one before it. It lies outside the
            // ids of the event notifications.
            int mNotificationId = 998; // Message code

            Log.e("showAlarmNotification", "receviced");
            List<UnusualPaperForGcm> upList = GlobalData.getUnusualPaperForGcm();
            Notification notification;
            String s = "";

            for (int i=0; i<upList.size(); i++) {
                try
                {
                    // The time is the part after the first space in the entry's DateT, so a value
                    // ending in a space and 08:15:00 gives 08:15:00. A DateT without a space
                    // throws here, and only that entry is left out of the text.
                    String strTime = upList.get(i).getDateT().split(" ")[1];
                    // The format follows this push's flags, not each entry's own status. Fuel or
                    // camera lines list title, driver, number and time; fence lines list number
                    // and time; all others list title, driver and time.
                    if (isFuelPourWithdraw || isLostSignalCamera) {
                        s += upList.get(i).getTitle() + " " + upList.get(i).getDriver() + ", " + upList.get(i).getNumber() + " " + strTime + "\n";
                    }
                    else if (isFence_Error) {
                        s += upList.get(i).getNumber() + " " + strTime + "\n";
                    } else {
                        s += upList.get(i).getTitle() + " ";
                        s += upList.get(i).getDriver() + " " + strTime + "\n";
                    }
                }
                catch (Exception e2)
                {
                    Log.d("GCMRECIEVED", e2.toString());
                }
            }
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // The channel is built only from Android O on and is null below it, where it is never
            // used.
            final NotificationChannel channel = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new NotificationChannel("my_channel_02", "test00", NotificationManager.IMPORTANCE_HIGH) : null;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // Below Android O the deprecated constructor is used, with the icon
                // GlobalData.getId returns for picType.smalldog, the entry count as ticker text
                // and the current time.
                notification = new Notification(GlobalData.getId(GlobalData.picType.smalldog), String.valueOf(upList.size()), System.currentTimeMillis());
            }
            else {
                notification = new Notification.Builder(MyFirebaseMessagingService.this)
                        .setContentTitle(getResources().getString(R.string.title_dialog_adnormal))
                        .setContentText(getResources().getString(R.string.text_dialog_adnormal))
                        .setSmallIcon(R.drawable.tool_eup_logo_small)
                        .setChannelId("my_channel_02")
                        .build();
            }

            // Hide the notification after its selected
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            // Use the default notification lights
            notification.defaults = Notification.DEFAULT_LIGHTS;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            JSONObject jsonObject = new JSONObject(prefs.getString("Options", ""));

            // Only the first true flag in this order is checked. When speed and fence entries
            // arrive together, the speed Ring setting alone decides the sound, and fuel statuses
            // reaching their branch always get it.
            if (isSpeed) {  //速度異常
                if (jsonObject.getJSONObject("SpeedDefSetting").getBoolean("Ring")) {
                    notification.sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + this.getPackageName() + "/" + GlobalData.getSound(sound));
                }
            } else if (isStayLong) {    //アイドリング異常
                if (jsonObject.getJSONObject("StaylongMinSetting").getBoolean("Ring")) {
                    notification.sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + this.getPackageName() + "/" + GlobalData.getSound(sound));
                }
            } else if (isTemperature) { //温度異常
                if (jsonObject.getJSONObject("TemperatureSetting").getBoolean("Ring")) {
                    notification.sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + this.getPackageName() + "/" + GlobalData.getSound(sound));
                }
            } else if (isFence_Error) { //逸脱
                if (jsonObject.getJSONObject("Fence_ErrorSetting").getBoolean("Ring")) {
                    notification.sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + this.getPackageName() + "/" + GlobalData.getSound(sound));
                }
            } else if (isImproperStay) {    //不適停留
                if (jsonObject.getJSONObject("ImproperStaySetting").getBoolean("Ring")) {
                    notification.sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + this.getPackageName() + "/" + GlobalData.getSound(sound));
                }
            } else if (isDrivingTime) { //連続運転
                if (jsonObject.getJSONObject("DrivingTimeSetting").getBoolean("Ring")) {
                    notification.sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + this.getPackageName() + "/" + GlobalData.getSound(sound));
                }
            } else if (isLostContact) { //断信
                if (jsonObject.getJSONObject("LostContactSetting").getBoolean("Ring")) {
                    notification.sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + this.getPackageName() + "/" + GlobalData.getSound(sound));
                }
            } else if (isPowerOff) {    //電源OFF
                if (jsonObject.getJSONObject("PowerOffSetting").getBoolean("Ring")) {
                    notification.sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + this.getPackageName() + "/" + GlobalData.getSound(sound));
                }
            } else if (isFuelPourWithdraw) {    //燃料異常
                notification.sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + this.getPackageName() + "/" + GlobalData.getSound(sound));
            } else if (isLostSignalCamera) {
                if (jsonObject.getJSONObject("LostSignalCamera").getBoolean("Ring")) {
                    notification.sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + this.getPackageName() + "/" + GlobalData.getSound(sound));
                }
            } else if (isLostTemperature) {
                if (jsonObject.getJSONObject("LostTemperature").getBoolean("Ring")) {
                    notification.sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + this.getPackageName() + "/" + GlobalData.getSound(sound));
                }
            } else if (isOpenDoorTime) {
                if (jsonObject.getJSONObject("OpenDoorTime").getBoolean("Ring")) {
                    notification.sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + this.getPackageName() + "/" + GlobalData.getSound(sound));
                }
            } else if (isLostACCSetting) {  //ACC OFF
                if (jsonObject.getJSONObject("LostAccSetting").getBoolean("Ring")) {
                    notification.sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + this.getPackageName() + "/" + GlobalData.getSound(sound));
                }
            }
            // Replaces the defaults set above, so both vibration and lights apply.
            notification.defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;

            notification.ledARGB = 0xff0000ff;
            notification.ledOnMS = 5000;

            // The custom layout carries the content: the joined entry text, a title that switches
            // to the trailer text when a trailer disconnect was seen, and the entry count.
            RemoteViews view = new RemoteViews(getPackageName(), R.layout.test2);
            view.setImageViewResource(R.id.ad_bg, GlobalData.getId(GlobalData.picType.dog));
            view.setTextViewText(R.id.text, s);
            if (isTrailerDisconnect) {
                view.setTextViewText(R.id.title, getResources().getString(R.string.trailerAbnormalDisconnect));
            } else
                view.setTextViewText(R.id.title, getResources().getString(R.string.title_dialog_adnormal));
            view.setTextViewText(R.id.Buttonnumber, String.valueOf(upList.size()));

            notification.contentView = view;

            Intent intent2 = new Intent(this, MainActivity.class);
            intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent2 = PendingIntent.getActivity(
                    this,
                    0,
                    intent2,
                    PendingIntent.FLAG_IMMUTABLE
            );
            notification.contentIntent = pendingIntent2;

            // On Android O and later the channel must exist before notify, or the notification is
            // not shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mNotificationManager.createNotificationChannel(channel);
            }
            mNotificationManager.notify(mNotificationId, notification);
        }catch (Exception e) {
            Log.d("GCMRECIEVED", e.toString());
        }
    }

    /**
     * Shows a plain text push as an expandable big-text notification with a sound resource from
     * GlobalData.getSound; tapping it opens BonusPointActivity.
     */
    private void showTextNotification(Context context, String msg, String sound) {
        try {
            Log.e("showTextNotification", msg);
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
            bigTextStyle.bigText(msg);

            Notification notification;
            // A fresh random value for each call supplies the notification id, so text
            // notifications stack instead of replacing each other.
            UUID myUUID = UUID.randomUUID();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                notification = new Notification.Builder(MyFirebaseMessagingService.this)
                        .setContentTitle(getResources().getString(R.string.title_dialog_adnormal))
                        .setContentText(msg)
                        .setStyle(bigTextStyle)
                        .setSmallIcon(GlobalData.getId(GlobalData.picType.smalldog))
                        .build();
            } else {
                notification = new Notification.Builder(MyFirebaseMessagingService.this)
                        .setContentTitle(getResources().getString(R.string.title_dialog_adnormal))
                        .setContentText(msg)
                        .setStyle(bigTextStyle)
                        .setSmallIcon(GlobalData.getId(GlobalData.picType.smalldog))
                        .setChannelId("my_channel_03")
                        .build();
            }

            int iconid = GlobalData.getIconFromManifest(context.getPackageName(), context);
            // Hide the notification after its selected
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            // Use the default notification lights
            notification.defaults = Notification.DEFAULT_LIGHTS;

            // The sound URI names a resource in this package chosen by GlobalData.getSound from
            // the push's sound value.
            notification.sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + this.getPackageName() + "/" + GlobalData.getSound(sound));

            notification.defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;

            notification.ledARGB = 0xff0000ff;
            notification.ledOnMS = 5000;

            // Replaces the small icon set on the builder with the id from getIconFromManifest.
            notification.icon = iconid;

            Intent intent2 = new Intent(this, BonusPointActivity.class);
            PendingIntent pendingIntent2 = PendingIntent.getActivity(
                    this,
                    0,
                    intent2,
                    PendingIntent.FLAG_IMMUTABLE
            );
            notification.contentIntent = pendingIntent2;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Created after the notification is built but before notify, which is the order
                // Android O needs.
                final NotificationChannel channel = new NotificationChannel("my_channel_03", "test00", NotificationManager.IMPORTANCE_HIGH);
                mNotificationManager.createNotificationChannel(channel);
            }
            // The id is the hashCode of the UUID text with its dashes removed; two calls can hash
            // to the same id and replace each other.
            mNotificationManager.notify(myUUID.toString().replace("-", "").hashCode(), notification);
        } catch (Exception e) {
            Log.d("GCMRECIEVED", e.toString());
        }
    }

    /**
     * Opens the Gcmtest activity straight from the service. Starting an activity outside an
     * activity context needs FLAG_ACTIVITY_NEW_TASK, and CLEAR_TOP removes activities above an
     * existing instance. Any failure is only logged.
     */
    private void showAlarmWindow() {
        try {
            Intent dialogIntent = new Intent(this, Gcmtest.class);
            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(dialogIntent);

        } catch (Exception e) {
            Log.d("GCMRECIEVED", e.toString());
        }

    }

    /**
     * Shows a title and body push using the manifest icon as both small and large icon, with the
     * default sound and vibration, on the channel named default.
     */
    private void showNotificationTitleAndBody(Context context, String messageTitle, String messageBody, String strUrl) throws Exception {
        final NotificationCompat.Builder builder;
        // Opens MainActivity with the url when the notification is tapped
        Intent intent = new Intent(this, MainActivity.class);

        // This extra is null when the data has no url key. The request code follows the url, so
        // that each url gets a PendingIntent of its own.
        intent.putExtra("url", strUrl);
        PendingIntent pendingIntent = PendingIntent.getActivity(MyFirebaseMessagingService.this, Objects.hashCode(strUrl), intent, PendingIntent.FLAG_IMMUTABLE);

        int iconid = GlobalData.getIconFromManifest(context.getPackageName(), context);
        String CHANNEL_ID = "default";
        builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pendingIntent)
                .setContentInfo("Hello")
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), iconid))
                .setLights(Color.RED, 1000, 300)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setNumber(1)
                .setSmallIcon(iconid);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelTitle = "CHANNEL_FCM";

            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, channelTitle, NotificationManager.IMPORTANCE_DEFAULT);

            // Channel settings such as lights and vibration take effect only when the channel is
            // first created; later calls keep what already exists.
            notificationChannel.setDescription("Show notification ");
            notificationChannel.setShowBadge(true);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            // The pattern alternates off and on durations in milliseconds, starting with a 100 ms
            // wait.
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500}); // Show notification vibrate
            notificationManager.createNotificationChannel(notificationChannel);
        }



        // nextInt(8999) gives 0..8998, so ids run from 1000 to 9998. Separate pushes usually
        // stack, but two can draw the same id and replace each other.
        notificationManager.notify(new Random().nextInt(8999) + 1000 /* ID of notification */, builder.build());
    }

    /**
     * Sends the reply on a new thread so the caller returns at once. The outcome is only logged:
     * there is no retry and nothing is reported back to the caller.
     */
    private void sendPostRequest(final JSONObject jsonBody) {
        new Thread(() -> {
            try {
                // Create URL connection
                URL url = new URL(
                        "https://service.example/Login_SOAP/fcm-notification/response");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                // Set the request method and headers
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

                // Enable output for the request body
                connection.setDoOutput(true);

                // try-with-resources closes the body stream before getResponseCode reads the
                // reply; the body is the JSON text encoded as UTF-8.
                try (WritableByteChannel writableByteChannel = Channels.newChannel(connection.getOutputStream())) {
                    writableByteChannel.write(StandardCharsets.UTF_8.encode(jsonBody.toString()));
                }

                // Get the response code
                int responseCode = connection.getResponseCode();
                // Any status other than 200 counts as a failure in the log. On an exception,
                // disconnect is not reached.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    Log.d(TAG, "Message sent successfully!");
                } else {
                    Log.d(TAG, "Failed to send Message. Response code" + responseCode);
                }
                connection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "Error: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Builds the reply body. isReceived is always ok, and data fields missing from the push arrive
     * here as empty strings.
     */
    private JSONObject makeResponseJSON(String type, String title, String body, String deviceID, String eventID, String version) throws JSONException {
        JSONObject jsonBody = new JSONObject();
        jsonBody.put("type", type);
        jsonBody.put("title", title);
        jsonBody.put("body", body);
        jsonBody.put("deviceID", deviceID);
        jsonBody.put("eventID", eventID);
        jsonBody.put("isReceived", "ok");
        jsonBody.put("version", version);

        return jsonBody;
    }

    /**
     * Firebase calls this when the registration token changes. The token is only stored in
     * GlobalData here, with no network call.
     */
    @Override
    public void onNewToken(String token) {
        Log.i(TAG, "FCM Token received");
        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token) {
        // Keep the token in the global data
        GlobalData.setGcmToken(token);
    }

    // Save title to SharedPreferences
    private void saveNotificationTitle(String title) {
        // Appends the title to the stored array and keeps only the 15 most recent.
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        String titlesString = preferences.getString(KEY_NOTIFICATION_TITLES, "");
        JSONArray titlesArray;

        // A stored value that cannot be parsed is replaced by a new array, so the older titles are
        // dropped.
        if (!titlesString.isEmpty()) {
            try {
                titlesArray = new JSONArray(titlesString);
            } catch (JSONException e) {
                titlesArray = new JSONArray();
            }
        } else {
            titlesArray = new JSONArray();
        }

        titlesArray.put(title);

        // With 15 titles stored, adding a 16th gives length 16, so the oldest at index 0 is
        // removed and 15 remain.
        if(titlesArray.length() > 15) //store 15 last elements
        {
            titlesArray.remove(0);
        }

        editor.putString(KEY_NOTIFICATION_TITLES, titlesArray.toString());

        // apply writes to disk later, but the in-memory preferences already hold the new value, so
        // an isDuplicated call right after sees this title.
        editor.apply();

    }

    /**
     * Searches the stored titles in order with equals and stops at the first match. A missing or
     * unparsable value gives an empty array, so nothing counts as a duplicate. Titles are compared
     * exactly, so two events with the same title but different ids count as duplicates.
     */
    private boolean isDuplicated(String title) {
        boolean result = false;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        String titlesString = preferences.getString(KEY_NOTIFICATION_TITLES, "");
        JSONArray titlesArray;
        try {
            titlesArray = new JSONArray(titlesString);
        } catch (JSONException e) {
            titlesArray = new JSONArray();
        }

        for (int i = 0; i < titlesArray.length(); i++) {
            try {
                if (titlesArray.get(i).equals(title)) {
                    result = true;
                    break;
                }
            } catch (JSONException e) {
                // skip unreadable entries
            }
        }
        return result;
    }
}
