/*
 * Holds the seven strings of one push, set once by the constructor and read back through getters.
 * Only the created time is converted, and it is parsed again on each getCreateTimeAsDate call.
 */
package com.belmevex.vn.data.object;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One "notificationevent" push waiting to be shown.
 */
public class NotificationEventData {
    private final String content;
    private final String title;
    private final String body;
    private final String device_id;
    private final String event_id;
    private final String sound;
    private final String createTime;

    /**
     * Every parameter is a String, so swapping two arguments, such as content and title, still
     * compiles; callers must pass them in exactly this order.
     */
    public NotificationEventData(String content, String title, String body, String device_id, String event_id, String sound, String createTime) {
        this.content = content;
        this.title = title;
        this.body = body;
        this.device_id = device_id;
        this.event_id = event_id;
        this.sound = sound;
        this.createTime = createTime;
    }

    public String getContent() {
        return content;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getDevice_id() {
        return device_id;
    }

    public String getEvent_id() {
        return event_id;
    }

    public String getSound() {
        return sound;
    }

    /**
     * The created time, "yyyy-MM-dd HH:mm:ss" in local time.
     */
    public Date getCreateTimeAsDate() throws ParseException {
        // A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe,
        // and Locale.US fixes the digits and symbols. Text that does not match throws
        // ParseException, and text after the seconds is ignored.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(createTime);
    }
}
