/*
 * Shows the login form, prefilled from the last values saved in the login_temp preferences.
 * Tapping login shows a spinner, saves the typed login and password, and runs UserLoginTask, which
 * calls UserInfoBiz.userLogin off the main thread. On success it opens EntryActivity and finishes.
 * The two register buttons open RegisterActivity or Register2Activity and finish this screen.
 */
package com.ixtavan.live.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.ixtavan.live.app.user.UserInfo;
import com.ixtavan.live.app.user.UserInfoBiz;

public class LoginActivity extends AppCompatActivity {

    ImageButton btnLogin;
    Button btnRegisterIntent;
    Button btnRegisterIntent_2;
    EditText edtLogin;
    EditText edtUpwd;
    private ProgressDialog oDialog;
    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        sp = getSharedPreferences("login_temp", 0);
        btnRegisterIntent = (Button) findViewById(R.id.btn_Register_Intent);
        btnRegisterIntent_2 = (Button) findViewById(R.id.btn_Register_Intent_2);
        btnLogin = (ImageButton) findViewById(R.id.btn_login);
        edtLogin = (EditText) findViewById(R.id.edt_nim);
        edtUpwd = (EditText) findViewById(R.id.edt_password);
        String sLogin = sp.getString("uname", "");
        String sUpwd = sp.getString("upwd", "");
        // The password is restored only when a login name was saved; a blank saved name leaves
        // both fields as the layout set them.
        if (!TextUtils.isEmpty(sLogin)) {
            edtLogin.setText(sLogin);
            edtUpwd.setText(sUpwd);
        }
        // One dialog is built here and reused by every login attempt; the user can cancel it
        // without stopping the running task.
        oDialog = new ProgressDialog(LoginActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
        oDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        oDialog.setMessage("正在登录中...");
        oDialog.setCancelable(true);
        this.getSupportActionBar().hide();
        btnRegisterIntent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent oIntent = new Intent(LoginActivity.this, RegisterActivity.class);
                LoginActivity.this.startActivity(oIntent);
                LoginActivity.this.finish();
            }
        });
        btnRegisterIntent_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent oIntent = new Intent(LoginActivity.this, Register2Activity.class);
                LoginActivity.this.startActivity(oIntent);
                LoginActivity.this.finish();
            }
        });
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The isShowing check keeps a second tap from showing the dialog twice, but each
                // tap still starts another login task.
                if (oDialog != null && !oDialog.isShowing()) {
                    oDialog.show();
                }
                UserInfo oUserInfo = new UserInfo();
                oUserInfo.setLogin(edtLogin.getText().toString());
                oUserInfo.setUpwd(edtUpwd.getText().toString());

                // Values are written before the result is known, so the input from a failed
                // attempt is still prefilled next time.
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("uname", edtLogin.getText().toString());
                editor.putString("upwd", edtUpwd.getText().toString());
                editor.apply();

                new UserLoginTask().execute(oUserInfo);
            }
        });
    }

    /**
     * A fresh task is created per tap because an AsyncTask instance can be executed only once.
     */
    private class UserLoginTask extends AsyncTask<UserInfo, Void, Boolean> {
        @Override
        protected Boolean doInBackground(UserInfo... infos) {
            return UserInfoBiz.userLogin(infos[0]);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The dialog is dismissed whatever the outcome; on failure the activity stays open and
            // nothing further happens here.
            if (oDialog != null && (oDialog.isShowing())) {
                oDialog.dismiss();
            }
            if (success) {
                Intent oIntent = new Intent(LoginActivity.this, EntryActivity.class);
                LoginActivity.this.startActivity(oIntent);
                LoginActivity.this.finish();
            }
            super.onPostExecute(success);
        }
    }
}
