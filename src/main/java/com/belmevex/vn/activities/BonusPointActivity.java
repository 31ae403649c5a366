package com.belmevex.vn.activities;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opened by tapping a plain-text alarm notification; its header's back button closes it.
 */
public class BonusPointActivity extends Activity implements IHeaderPanelBackClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HeaderPanel header = new HeaderPanel(this);
        header.setOnEventListener(this);
        setContentView(header);
    }

    @Override
    public void onBackClickListener() {
        finish();
    }
}
