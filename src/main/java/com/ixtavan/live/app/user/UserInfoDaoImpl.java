/*
 * Implements the user DAO by appending URL-encoded parameters to a server endpoint address,
 * posting it through HttpCommon, and parsing the reply with fastjson. On success, login and
 * registration both replace the shared Constant.loginUserInfo. Any non-empty server message is
 * shown through App.toaskMessage, whether or not the call succeeded.
 */
package com.ixtavan.live.app.user;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixtavan.live.app.App;
import com.ixtavan.live.app.common.Constant;
import com.ixtavan.live.app.common.HttpCommon;
import com.ixtavan.live.app.common.UtiyCommon;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UserInfoDaoImpl implements UserInfoDao {

    /**
     * Endpoint names appended to Constant.serverUrl, followed by "?" and the query parameters.
     */
    String loginapi = "passport.login";
    String registerapi = "passport.regist";

    @Override
    public boolean userLogin(UserInfo login) {
        String addr = Constant.serverUrl + loginapi + "?";
        String info = HttpCommon.doPost(addr + "uname=" + encodeParam(login.getLogin()) + "&upwd=" + encodeParam(login.getUpwd()));
        JSONObject obj = JSON.parseObject(info);
        String errormassage = "";
        boolean sucess = false;
        if (obj != null) {
            // Only a code of 1 counts as a successful login; a missing code is given -1 as its
            // default.
            int code = UtiyCommon.getParseInt(obj.getInteger("code"), -1);
            errormassage = obj.getString("msg");
            if (code == 1) {
                // When the code is 1, data must be a JSON object; a missing or non-object value
                // makes the method throw instead of returning false.
                JSONObject datainfo = (JSONObject) obj.get("data");
                String uid = datainfo.getString("uid");
                String login1 = datainfo.getString("login");
                String uname = datainfo.getString("uname");
                String email = datainfo.getString("email");
                String only_login_key = datainfo.getString("only_login_key");
                String userface = datainfo.getString("userface");
                String oauth_token = datainfo.getString("oauth_token");
                String oauth_token_secret = datainfo.getString("oauth_token_secret");
                UserInfo useinfo = new UserInfo();
                useinfo.setUid(uid);
                useinfo.setLogin(login1);
                useinfo.setUname(uname);
                useinfo.setEmail(email);
                useinfo.setOnly_login_key(only_login_key);
                useinfo.setUserface(userface);
                useinfo.setOauth_token(oauth_token);
                useinfo.setOauth_token_secret(oauth_token_secret);
                // Replaces the shared login user that other code reads from Constant.
                Constant.loginUserInfo = useinfo;
                sucess = true;

            }


        }
        // A returned message is toasted even after a successful login.
        if (!TextUtils.isEmpty(errormassage)) {
            App.toaskMessage(errormassage);
        }

        return sucess;
    }

    @Override
    public boolean userRegister(UserInfo loginUserInfo) {
        String addr = Constant.serverUrl + registerapi + "?";
        String info = HttpCommon.doPost(addr + "login=" + encodeParam(loginUserInfo.getLogin()) + "&uname=" + encodeParam(loginUserInfo.getUname()) + "&password=" + encodeParam(loginUserInfo.getUpwd()) + "&type=" + encodeParam(loginUserInfo.getType()) + "&code=" + encodeParam(loginUserInfo.getCode()));
        JSONObject obj = JSON.parseObject(info);
        String errormassage = "";
        boolean sucess = false;
        if (obj != null) {
            int code = 0;
            try {
                // Registration treats code 0 as success, unlike login's 1; if reading the reply
                // throws, code stays 0 and the call still counts as success.
                code = UtiyCommon.getParseInt(obj.getInteger("code"), 0);
                errormassage = obj.getString("msg");
            } catch (Exception e) {
                App.toaskMessage(e.toString());
            }
            if (code == 0) {
                sucess = true;
                // Stores the submitted UserInfo itself as the login user, since no user data is
                // read from the reply.
                Constant.loginUserInfo = loginUserInfo;
                // Cleared so that no message is toasted on success.
                errormassage = "";
            } else if (TextUtils.isEmpty(errormassage)) {
                errormassage = "注册失败";
            }


        } else {
            // A null parse result, such as from an empty reply, is reported as a failed
            // registration.
            errormassage = "注册失败";
        }

        if (!TextUtils.isEmpty(errormassage)) {
            App.toaskMessage(errormassage);
        }
        return sucess;
    }

    @Override
    public UserInfo getLoginUserInfo() {
        return null;
    }

    private static String encodeParam(Object value) {
        try {
            // String.valueOf turns a null value into the text "null", which is then encoded and
            // sent.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this wrapper only turns the
            // checked exception into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

}
