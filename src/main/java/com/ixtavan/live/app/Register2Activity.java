/*
 * Registers an account by phone number. Tapping the timer button checks the number's length and
 * runs SendCode, which posts the number to the SMS endpoint and toasts the server's message.
 * Tapping register, when both password fields match, builds a UserInfo of type 2 with phone,
 * nickname, password and code, then runs UserRegisterTask. On success it opens LoginActivity and
 * finishes; the login button returns to LoginActivity directly.
 */
package com.ixtavan.live.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixtavan.live.app.common.Constant;
import com.ixtavan.live.app.common.HttpCommon;
import com.ixtavan.live.app.common.UtiyCommon;
import com.ixtavan.live.app.user.UserInfo;
import com.ixtavan.live.app.user.UserInfoBiz;
import com.ixtavan.live.app.view.TimeButton;

public class Register2Activity extends AppCompatActivity {

    Button btnLoginIntent;
    ImageButton btnRegister;
    EditText edtNick;
    EditText edtPassword;
    EditText edtPassword2;
    EditText edtPhone;
    EditText edtCode;
    private TimeButton timeButton;
    private ProgressDialog oDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_2);
        btnLoginIntent = (Button) findViewById(R.id.btn_Login_Intent);
        btnRegister = (ImageButton) findViewById(R.id.btn_Register);
        edtNick = (EditText) findViewById(R.id.edt_nick);
        edtPassword = (EditText) findViewById(R.id.edt_password);
        edtPassword2 = (EditText) findViewById(R.id.edt_password2);
        edtPhone = (EditText) findViewById(R.id.edt_phone);
        timeButton = (TimeButton)findViewById(R.id.reg_phone_send_verification);
        edtCode = (EditText)findViewById(R.id.reg_verification_code);
        oDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
        oDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        oDialog.setMessage("正在注册，请稍后....");
        oDialog.setCancelable(true);
        btnLoginIntent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent oIntent = new Intent(Register2Activity.this, LoginActivity.class);
                Register2Activity.this.startActivity(oIntent);
                Register2Activity.this.finish();
            }
        });
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passwords are compared as exact strings, so trailing spaces count; nothing else
                // is validated before the request.
                if (edtPassword.getText().toString().equals(edtPassword2.getText().toString())) {
                    if (oDialog != null && !oDialog.isShowing()) {
                        oDialog.show();
                    }
                    UserInfo oUserInfo = new UserInfo();
                    oUserInfo.setLogin(edtPhone.getText().toString());
                    oUserInfo.setUname(edtNick.getText().toString());
                    oUserInfo.setUpwd(edtPassword.getText().toString());
                    oUserInfo.setCode(edtCode.getText().toString());
                    // Type 2 goes with the phone login and SMS code here, while RegisterActivity
                    // sends type 1 with an email login and no code.
                    oUserInfo.setType(2);
                    new UserRegisterTask().execute(oUserInfo);
                } else {
                    // The mismatch message is prefixed with the nickname text as typed.
                    Toast.makeText(Register2Activity.this, edtNick.getText() + "两次输入的密码不一样", Toast.LENGTH_SHORT).show();
                }
            }
        });

        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed first, so surrounding spaces do not count; a 10-character input or an
                // empty field is rejected with the phone_err string, and no request is sent.
                String oMobile = edtPhone.getText().toString().trim();
                // a valid phone number has 11 digits
                if(TextUtils.isEmpty(oMobile) || oMobile.length()!=11){
                    App.toaskMessage(getString(R.string.phone_err));
                }else{
                    new SendCode().execute(oMobile);
                }
            }
        });
        getSupportActionBar().hide();
    }

    /**
     * Fields hold the last response; result starts false and becomes true only when the server
     * code equals 1.
     */
    class SendCode extends AsyncTask<String, Void, Boolean> {
        boolean result = false;
        int errCode;
        String errMsg = "";

        @Override
        protected Boolean doInBackground(String... strings) {

            String params = Constant.serverUrl + "sms.getRegphoneCo?";
            // The number is URL-encoded and appended as the phone query parameter; the response
            // text is parsed as JSON next.
            String result = HttpCommon.doPost(params+"phone=" + Uri.encode(strings[0]));

            JSONObject obj = JSON.parseObject(result);
            // A null parse result leaves errMsg empty, so no toast is shown and false is returned.
            if (obj != null) {
                errCode = UtiyCommon.getParseInt(obj.getInteger("code"), -1);
                errMsg = obj.getString("msg");
                if (errCode == 1) {
                    this.result = true;
                }
            }
            // The server message is toasted for success and failure alike, through
            // App.toaskMessage because doInBackground runs off the main thread.
            if (!TextUtils.isEmpty(errMsg)) {
                App.toaskMessage(errMsg);
            }
            return this.result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
        }
    }

    /**
     * Registers in the background, then dismisses the dialog and goes to LoginActivity only on
     * success, staying here otherwise.
     */
    private class UserRegisterTask extends AsyncTask<UserInfo, Void, Boolean> {
        @Override
        protected Boolean doInBackground(UserInfo... infos) {
            return UserInfoBiz.userRegister(infos[0]);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (oDialog != null && (oDialog.isShowing())) {
                oDialog.dismiss();
            }
            if (success) {
                Intent oIntent = new Intent(Register2Activity.this, LoginActivity.class);
                Register2Activity.this.startActivity(oIntent);
                Register2Activity.this.finish();
            }
            super.onPostExecute(success);
        }
    }
}
