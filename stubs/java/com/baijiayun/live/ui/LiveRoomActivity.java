// Stand-in for the live-class SDK's room screen: it shows the join code and name it was given.
package com.baijiayun.live.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class LiveRoomActivity extends Activity {

    static final String EXTRA_CODE = "code";
    static final String EXTRA_NAME = "name";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(getIntent().getStringExtra(EXTRA_CODE) + "\n" + getIntent().getStringExtra(EXTRA_NAME));
        setContentView(text);
    }
}
