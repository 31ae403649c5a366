/*
 * Robolectric tests that feed data messages to MyFirebaseMessagingService.onMessageReceived and
 * check what follows: posted notifications, started activities and services, GlobalData contents
 * and JSON acknowledgements sent over HTTPS. receive builds each RemoteMessage from key/value
 * pairs, and receiveEvent and alarm build the two common payload shapes. Acknowledgements reach a
 * loopback HTTP server whose bodies land in a static queue shared by every test, and
 * acknowledgement() reads them in arrival order. One test waits in real time, up to 130 seconds.
 */
package com.belmevex.vn.service;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belmevex.vn.MainActivity;
import com.belmevex.vn.R;
import com.belmevex.vn.activities.BonusPointActivity;
import com.belmevex.vn.activities.Gcmtest;
import com.belmevex.vn.data.global.GlobalData;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    /**
     * Static so the server thread started once in redirectAcknowledgements and every test share
     * it; a blocking queue lets acknowledgement() wait for posts the service sends asynchronously.
     */
    private static final BlockingQueue<String> acknowledgements = new LinkedBlockingQueue<>();
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Recreated before each test, so no service state carries over between tests.
     */
    private MyFirebaseMessagingService service;
    /**
     * Shadow of the system NotificationManager, used to read posted notifications by id and count
     * them.
     */
    private ShadowNotificationManager notifications;

    /**
     * The acknowledgement's https address is redirected, in this test JVM only, to a receiver on
     * the loopback that keeps each JSON body.
     */
    @BeforeClass
    public static void redirectAcknowledgements() throws Exception {
        // Port 0 asks the OS for any free port and backlog 0 takes the system default; the chosen
        // port is read back from getAddress() in the handler.
        HttpServer receiver = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        receiver.createContext("/", exchange -> {
            acknowledgements.add(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            // Length -1 sends a 200 with no response body, which is all the sender needs.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        receiver.start();
        // The JDK allows this factory to be set only once per JVM, which is why it runs in
        // @BeforeClass; returning null for other protocols keeps their default handlers.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws java.io.IOException {
                InetSocketAddress address = receiver.getAddress();
                // Only scheme, host and port are swapped; getFile() keeps the path and query of
                // the original request.
                return new URL("http", address.getHostString(), address.getPort(), url.getFile()).openConnection();
            }
        });
    }

    @Before
    public void createService() {
        // setupService creates the service and runs onCreate, as the system would before
        // delivering messages.
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
        notifications = shadowOf(context.getSystemService(NotificationManager.class));
        // Cleared so a late acknowledgement from an earlier test is not read as this test's.
        acknowledgements.clear();
    }

    @Test
    public void newTokenIsKept() {
        service.onNewToken("token-7");
        assertEquals("token-7", GlobalData.getGcmToken());
    }

    @Test
    public void notificationOpensMainActivityWithTheUrl() {
        receive("type", "notification", "title", "Service due", "body", "Car 12 needs oil", "url", "https://fleet.example/car/12");
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("Service due", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Car 12 needs oil", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent tapped = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
        assertEquals("https://fleet.example/car/12", tapped.getStringExtra("url"));

        receive("type", "notification", "title", "Service due", "body", "Car 14 needs oil", "url", "https://fleet.example/car/14");
        // Found by identity, not by index, since the order of getAllNotifications is not relied
        // on.
        Notification second = notifications.getAllNotifications().stream().filter(n -> n != shown).findFirst().get();
        assertEquals("https://fleet.example/car/14", shadowOf(second.contentIntent).getSavedIntent().getStringExtra("url"));
        // The first notification must still carry its own URL, so the second message's pending
        // intent must not overwrite the first one's extras.
        assertEquals("https://fleet.example/car/12", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("url"));
    }

    @Test
    public void eventsOfTodayShowAtOnceAndThePreviousDaysMergeAfterTwoMinutes() throws Exception {
        long day = TimeUnit.DAYS.toMillis(1);
        String now = time(new Date());
        receiveEvent("Door opened", now);
        assertEquals("Door opened", notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        // The acknowledgement echoes device_id and event_id from the message as deviceID and
        // eventID.
        JSONObject acknowledged = acknowledgement();
        assertEquals("notificationevent", acknowledged.getString("type"));
        assertEquals("dev-1", acknowledged.getString("deviceID"));
        assertEquals("ev-Door opened", acknowledged.getString("eventID"));
        assertEquals("ok", acknowledged.getString("isReceived"));

        // A repeated title is still acknowledged but posts no second notification.
        receiveEvent("Door opened", now);
        assertEquals("Door opened", acknowledgement().getString("title"));
        assertEquals(1, notifications.size());

        // Noon of yesterday: midnight today minus 12 hours.
        receiveEvent("Engine on", time(new Date(startOfToday() - day / 2)));
        // Noon two days ago: midnight today minus 36 hours.
        receiveEvent("Engine off", time(new Date(startOfToday() - day - day / 2)));
        // Both older events are acknowledged at once, even though neither is shown yet.
        acknowledgement();
        acknowledgement();
        assertEquals(1, notifications.size());
        // Polls once a second for summary notification 999, giving up after 130 seconds, just over
        // the two-minute delay.
        for (int i = 0; i < 130 && notifications.getNotification(999) == null; i++) {
            Thread.sleep(1000);
        }
        assertEquals("Bạn có 1 thông báo chưa đọc", notifications.getNotification(999).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void titleHistoryKeepsTheLastFifteen() throws Exception {
        String now = time(new Date());
        // Sixteen distinct titles, each posted as its own notification.
        for (int i = 1; i <= 16; i++) {
            receiveEvent("Event " + i, now);
        }
        assertEquals(16, notifications.size());
        // The history now holds Event 2 to Event 16, so Event 2 counts as a repeat and posts
        // nothing.
        receiveEvent("Event 2", now);
        assertEquals(16, notifications.size());
        // Event 1 dropped out when Event 16 was added, so it is new again and posts a 17th
        // notification.
        receiveEvent("Event 1", now);
        assertEquals(17, notifications.size());
    }

    @Test
    public void testEventIsOnlyAcknowledged() throws Exception {
        receive("type", "notificationevent_test", "title", "Ping", "body", "Hello");
        assertEquals("notificationevent_test", acknowledgement().getString("type"));
        assertEquals(0, notifications.size());
    }

    @Test
    public void distanceWarningRingsUntilDismissed() {
        MediaPlayer[] alarm = new MediaPlayer[1];
        // Every data source reports a 1000 ms duration and prepares with no delay; the create
        // listener grabs the player the sound service makes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> alarm[0] = player);
        // MainActivity must be running for its distance_warning view to receive the warning text.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView warning = main.findViewById(R.id.distance_warning);

        receive("type", "distance_warning", "title", "Too close", "content", "Car 12 is 5 m away");
        Intent start = shadowOf(context).getNextStartedService();
        assertEquals("music.action.start", start.getAction());
        // Robolectric records started services without running them, so the test starts
        // NotificationSoundService with the captured intent; start ids 1, 2, 3 mimic successive
        // starts.
        ServiceController<NotificationSoundService> sound = Robolectric.buildService(NotificationSoundService.class, start).create().startCommand(0, 1);
        assertNotEquals(0, NotificationSoundService.getState());
        assertTrue(alarm[0].isPlaying());
        assertTrue(alarm[0].isLooping());
        // Idling the main looper delivers the posted update to the warning view.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Too close\nCar 12 is 5 m away", warning.getText().toString());

        receive("type", "distance_warning", "title", "Too close", "content", "Car 12 is 2 m away");
        Intent add = shadowOf(context).getNextStartedService();
        assertEquals("music.action.add_notification", add.getAction());
        // While the sound service runs, a new warning arrives as add_notification; the foreground
        // notification shows the newest content and the earlier warning stays registered.
        sound.withIntent(add).startCommand(0, 2);
        assertTrue(NotificationSoundService.hasNotification("Too close", "Car 12 is 5 m away"));
        Notification shown = shadowOf(sound.get()).getLastForegroundNotification();
        assertEquals("Car 12 is 2 m away", shown.extras.getString(Notification.EXTRA_TEXT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Too close\nCar 12 is 2 m away", warning.getText().toString());

        // A warning already shown is not broadcast again
        receive("type", "distance_warning", "title", "Too close", "content", "Car 12 is 5 m away");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Too close\nCar 12 is 2 m away", warning.getText().toString());

        assertEquals("Dismiss", shown.actions[0].title.toString());
        // Sending the Dismiss action's saved intent back to the same service stops the alarm,
        // clears the list and stops the service.
        sound.withIntent(shadowOf(shown.actions[0].actionIntent).getSavedIntent()).startCommand(0, 3);
        assertEquals(0, NotificationSoundService.getState());
        assertFalse(NotificationSoundService.hasNotification("Too close", "Car 12 is 5 m away"));
        assertTrue(shadowOf(sound.get()).isStoppedBySelf());
        assertFalse(alarm[0].isPlaying());
    }

    @Test
    public void unknownTypeShowsNothing() {
        receive("type", "weather", "title", "Rain", "body", "Drive slowly");
        assertEquals(0, notifications.size());
        assertNull(shadowOf(context).getNextStartedActivity());
        assertNull(shadowOf(context).getNextStartedService());
    }

    @Test
    public void plainTextOpensBonusPointActivity() {
        // A message with no type key takes the plain-text path, titled "Vehicle alarm" with the
        // alarm sound.
        receive("message", "You earned 20 bonus points");
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("Vehicle alarm", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("You earned 20 bonus points", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // The sound is a resource URI built from the package name and the raw resource id.
        assertEquals(Uri.parse("android.resource://com.belmevex.vn/" + R.raw.alarm), shown.sound);
        Intent tapped = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(BonusPointActivity.class.getName(), tapped.getComponent().getClassName());

        Activity bonus = Robolectric.buildActivity(BonusPointActivity.class, tapped).setup().get();
        bonus.findViewById(R.id.back_btn).performClick();
        assertTrue(bonus.isFinishing());
    }

    @Test
    public void alarmsGatherInOneNotificationAndThePopupUntilDismissed() throws Exception {
        // The alarm popup needs MainActivity started and then paused.
        appInBackground();
        // Set before the first alarm so the gathered alarm list starts empty, giving exactly two
        // entries here.
        GlobalData.setGcmMsgClear(true);
        receive("message", alarm("1", "80 km/h", "08:30:00"));
        receive("message", alarm("1", "95 km/h", "08:31:00"));
        assertEquals(2, GlobalData.getUnusualPaperForGcm().size());

        // Id 998 is the single notification that gathers all alarms.
        Notification shown = notifications.getNotification(998);
        assertNotNull(shown.sound);
        // Applying the RemoteViews inflates the custom layout so its text views can be read.
        View view = shown.contentView.apply(context, new FrameLayout(context));
        assertEquals("2", ((TextView) view.findViewById(R.id.Buttonnumber)).getText().toString());
        // One line per alarm, each ended by a newline; status "1" is written as "Speeding".
        assertEquals("Speeding Lee, ABC-123 08:30:00\nSpeeding Lee, ABC-123 08:31:00\n", ((TextView) view.findViewById(R.id.text)).getText().toString());

        Intent popup = shadowOf(context).getNextStartedActivity();
        assertEquals(Gcmtest.class.getName(), popup.getComponent().getClassName());
        Activity gcmtest = Robolectric.buildActivity(Gcmtest.class, popup).setup().get();
        // First child of the content root is the popup layout; child 0 is its text and child 1 the
        // button that closes it.
        ViewGroup layout = (ViewGroup) ((ViewGroup) gcmtest.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(((TextView) layout.getChildAt(0)).getText().toString().contains("Speeding Lee, ABC-123, Speed:95 km/h 2026-12-16 08:31:00"));
        layout.getChildAt(1).performClick();
        assertTrue(gcmtest.isFinishing());

        receive("message", alarm("1", "70 km/h", "09:00:00"));
        // After the popup is dismissed the next alarm starts a fresh list, so it holds one entry.
        assertEquals(1, GlobalData.getUnusualPaperForGcm().size());
    }

    @Test
    public void optionsDecideTheNotificationAndThePopup() throws Exception {
        // The \A delimiter makes Scanner return the whole options resource as one token.
        JSONObject options = new JSONObject(new java.util.Scanner(context.getResources().openRawResource(R.raw.options)).useDelimiter("\\A").next());
        options.put("SpeedDefSetting", new JSONObject().put("Window", false).put("Ring", false));
        options.put("FuelPourWithdrawSetting", new JSONObject().put("Window", false).put("Ring", false));
        // commit() writes synchronously, so the service sees these options on the next message.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Options", options.toString()).commit();
        appInBackground();

        receive("message", alarm("1", "80 km/h", "08:30:00"));
        // Speeding with Window and Ring both off posts no alarm notification.
        assertNull(notifications.getNotification(998));
        // Fuel alarms ring whatever their Ring setting says; their popup follows Window
        receive("message", alarm("10", "20 l", "08:40:00"));
        assertNotNull(notifications.getNotification(998).sound);
        // No popup, because fuel's Window is off.
        assertNull(shadowOf(context).getNextStartedActivity());
    }

    @Test
    public void temperatureAlarmNeedsNoMainActivity() throws Exception {
        GlobalData.setGcmMsgClear(true);
        // Status 3 carries temperatures as a braced list; TempKeepTime is added to the parsed
        // record before sending.
        JSONObject record = new JSONObject(alarm("3", "{5.5,null,6.0,7.5}", "08:30:00")).getJSONArray("result").getJSONObject(0);
        receive("message", new JSONObject().put("result", new JSONArray().put(record.put("TempKeepTime", "12"))).toString());
        // From {5.5,null,6.0,7.5} the null entry is skipped and the last value gets no °C suffix;
        // TempKeepTime 12 leads as Cumulative time.
        assertEquals("Cumulative time:12,Temp:5.5°C,Temp:6.0°C,Temp:7.5", GlobalData.getUnusualPaperForGcm().get(0).getNumber());
        // No MainActivity was set up, yet the alarm notification is still posted.
        assertNotNull(notifications.getNotification(998));
    }

    @Test
    public void brokenAlarmShowsNothing() {
        // Truncated JSON; the service must post nothing and open nothing.
        receive("message", "{\"result\": [{\"Car_Status\": ");
        assertEquals(0, notifications.size());
        assertNull(shadowOf(context).getNextStartedActivity());
    }

    private void receive(String... keysAndValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("fleet@fcm.googleapis.com");
        // Keys and values alternate, so an odd argument count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        service.onMessageReceived(message.build());
    }

    private void receiveEvent(String title, String createdTime) {
        // event_id is derived from the title so an acknowledgement can be matched to its event.
        receive("type", "notificationevent", "title", title, "body", title + " on car 12", "content", "car 12",
                "device_id", "dev-1", "event_id", "ev-" + title, "created_time", createdTime);
    }

    private static JSONObject acknowledgement() throws Exception {
        // Waits up to 10 seconds; a null result fails the test through assertNotNull.
        String body = acknowledgements.poll(10, TimeUnit.SECONDS);
        assertNotNull(body);
        return new JSONObject(body);
    }

    private static String alarm(String status, String info, String time) throws Exception {
        // Driver, car and date are fixed; only status code, status info and time of day vary
        // between calls.
        JSONObject record = new JSONObject().put("Car_Driver", "Lee").put("Car_Number", "ABC-123")
                .put("Log_DTime", "2026-12-16 " + time).put("Car_Unicode", "u-12").put("Car_Status", status).put("Car_StatusInfo", info);
        return new JSONObject().put("result", new JSONArray().put(record)).toString();
    }

    /**
     * MainActivity opens and then leaves the screen, so that alarms may open the popup.
     */
    private static void appInBackground() {
        // setup() runs create, start and resume; pause() then leaves the activity paused.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.pause();
    }

    private static String time(Date date) {
        // Formats in the default time zone, the same form used for created_time.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /**
     * Midnight at the start of the current day in the default time zone.
     */
    private static long startOfToday() {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.set(java.util.Calendar.HOUR_OF_DAY, 0);
        calendar.set(java.util.Calendar.MINUTE, 0);
        calendar.set(java.util.Calendar.SECOND, 0);
        calendar.set(java.util.Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
