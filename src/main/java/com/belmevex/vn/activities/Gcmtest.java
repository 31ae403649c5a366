/*
 * Builds one line per alarm record in GlobalData (title, driver, comma, number and time) and shows
 * the lines above a Dismiss button labelled through LanguageManager; Dismiss sets GlobalData's
 * clear flag before finishing.
 */
package com.belmevex.vn.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmevex.vn.data.LanguageManager;
import com.belmevex.vn.data.global.GlobalData;
import com.belmevex.vn.data.object.UnusualPaperForGcm;

/**
 * The alarm popup opened while the app is not visible: lists the alarm records gathered in
 * GlobalData. Dismiss makes the next alarm start a new list.
 */
public class Gcmtest extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StringBuilder text = new StringBuilder();
        for (UnusualPaperForGcm up : GlobalData.getUnusualPaperForGcm()) {
            // E.g. title "Overspeed", driver "D1", number "12" and time "10:00" give "Overspeed
            // D1, 12 10:00"; an unset field appears as "null".
            text.append(up.getTitle()).append(' ').append(up.getDriver()).append(", ")
                    .append(up.getNumber()).append(' ').append(up.getDateT()).append('\n');
        }
        TextView list = new TextView(this);
        // trim drops the last newline; with no records the list shows empty text.
        list.setText(text.toString().trim());

        Button dismiss = new Button(this);
        dismiss.setText(LanguageManager.get("Dismiss"));
        dismiss.setOnClickListener(v -> {
            GlobalData.setGcmMsgClear(true);
            finish();
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(list);
        layout.addView(dismiss);
        setContentView(layout);
    }
}
