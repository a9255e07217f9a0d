/*
 * Registers an account by email. When the two password fields match, tapping register shows a
 * spinner, builds a UserInfo of type 1 from email, nickname and password, and runs
 * UserRegisterTask, which calls UserInfoBiz.userRegister off the main thread. On success it opens
 * LoginActivity and finishes; the login button goes straight back to LoginActivity.
 */
package com.ixtavan.live.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.ixtavan.live.app.user.UserInfo;
import com.ixtavan.live.app.user.UserInfoBiz;

public class RegisterActivity extends AppCompatActivity {

    Button btnLoginIntent;
    ImageButton btnRegister;
    EditText edtNick;
    EditText edtEmail;
    EditText edtPassword;
    EditText edtPassword2;
    private ProgressDialog oDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        btnLoginIntent = (Button) findViewById(R.id.btn_Login_Intent);
        btnRegister = (ImageButton) findViewById(R.id.btn_Register);
        edtNick = (EditText) findViewById(R.id.edt_nick);
        edtEmail = (EditText) findViewById(R.id.edt_mail);
        edtPassword = (EditText) findViewById(R.id.edt_password);
        edtPassword2 = (EditText) findViewById(R.id.edt_password2);
        oDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
        oDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        oDialog.setMessage("正在注册，请稍后....");
        oDialog.setCancelable(true);
        btnLoginIntent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent oIntent = new Intent(RegisterActivity.this, LoginActivity.class);
                RegisterActivity.this.startActivity(oIntent);
                RegisterActivity.this.finish();
            }
        });
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exact string comparison: a mismatch shows a toast and sends nothing, while two
                // empty fields count as a match.
                if (edtPassword.getText().toString().equals(edtPassword2.getText().toString())) {
                    // The guard stops the same dialog from being shown twice, but each matching
                    // tap still starts a new task.
                    if (oDialog != null && !oDialog.isShowing()) {
                        oDialog.show();
                    }
                    UserInfo oUserInfo = new UserInfo();
                    // The email field becomes the login value; no code is set, unlike in
                    // Register2Activity.
                    oUserInfo.setLogin(edtEmail.getText().toString());
                    oUserInfo.setUname(edtNick.getText().toString());
                    oUserInfo.setUpwd(edtPassword.getText().toString());
                    oUserInfo.setType(1);
                    new UserRegisterTask().execute(oUserInfo);
                } else {
                    // The nickname text is prefixed to the mismatch message.
                    Toast.makeText(RegisterActivity.this, edtNick.getText() + "两次输入的密码不一样", Toast.LENGTH_SHORT).show();
                }
            }
        });
        getSupportActionBar().hide();
    }

    /**
     * A new task is created per tap, since an AsyncTask instance runs only once.
     */
    private class UserRegisterTask extends AsyncTask<UserInfo, Void, Boolean> {
        @Override
        protected Boolean doInBackground(UserInfo... infos) {
            return UserInfoBiz.userRegister(infos[0]);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Dismissed before the result is checked, so a failed registration leaves the form
            // filled and the user on this screen.
            if (oDialog != null && (oDialog.isShowing())) {
                oDialog.dismiss();
            }
            // Finishing removes this screen, so going back from the login screen does not return
            // here.
            if (success) {
                Intent oIntent = new Intent(RegisterActivity.this, LoginActivity.class);
                RegisterActivity.this.startActivity(oIntent);
                RegisterActivity.this.finish();
            }
            super.onPostExecute(success);
        }
    }
}
