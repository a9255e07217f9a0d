package com.ixtavan.live.app.common;

import com.ixtavan.live.app.user.UserInfo;

public class Constant {

    /**
     * Base address of the sign-in server; callers append the call, such as "passport.login?...".
     * The system property live.serverUrl sets it, and by default it is the sign-in server stand-in
     * on this machine.
     */
    public static String serverUrl = System.getProperty("live.serverUrl", "http://localhost:8090/");

    /**
     * The logged-in user.
     */
    public static UserInfo loginUserInfo = null;
}
