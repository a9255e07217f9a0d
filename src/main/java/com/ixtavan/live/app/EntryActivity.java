/*
 * Shows the room-entry screen, filled with the join code saved from the last attempt and the
 * logged-in user's name. Tapping enter saves the code and asks the live SDK to enter that room,
 * toasting any error it reports.
 */
package com.ixtavan.live.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtavan.live.app.common.Constant;
import com.baijiayun.live.ui.LiveSDKWithUI;
import com.baijiayun.livecore.LiveSDK;
import com.baijiayun.livecore.context.LPConstants;

public class EntryActivity extends AppCompatActivity {

    private SharedPreferences sp;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry);
        sp = getSharedPreferences("live_temp", 0);
        final String sLoginCode = sp.getString("code", "");
        if (!TextUtils.isEmpty(sLoginCode)) {
            EditText editText = (EditText) findViewById(R.id.activity_entry_join_code);
            editText.setText(sLoginCode);
        }
        // Expects Constant.loginUserInfo to be set before this screen starts; the name shown here
        // is also the name passed to enterRoom.
        final String sNick = Constant.loginUserInfo.getUname();
        TextView edtNick = (TextView) findViewById(R.id.activity_entry_name);
        edtNick.setText(sNick);
        findViewById(R.id.enter).setOnClickListener(v -> {
            EditText editText = (EditText) findViewById(R.id.activity_entry_join_code);
            String joincode = editText.getText().toString();
            LiveSDK.customEnvironmentPrefix = "YOUR_ENVIRONMENT_PREFIX";

            // The code is saved before entering, so it is prefilled next time even if entry fails.
            SharedPreferences.Editor editorCode = sp.edit();
            editorCode.putString("code", joincode);
            editorCode.apply();

            LiveSDKWithUI.enterRoom(this, joincode, sNick, errorMsg -> Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show());
        });
        // Runs during onCreate, before any click can fire, so the deploy type is already set when
        // enterRoom is called.
        LiveSDK.deployType = LPConstants.LPDeployType.Product;
    }
}
