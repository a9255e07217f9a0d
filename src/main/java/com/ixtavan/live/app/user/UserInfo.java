/*
 * Holds one user's account fields as a mutable bean: each setter stores its argument unchanged and
 * the matching getter returns it, with no checks or conversion; Constant.loginUserInfo keeps the
 * logged-in user as one of these.
 */
package com.ixtavan.live.app.user;

public class UserInfo {

    private String uid;
    private String login;
    private String uname;
    private String email;
    /**
     * Accessor names keep the fields' underscores, as in getOnly_login_key and
     * getOauth_token_secret, so anything that maps properties by accessor name sees these exact
     * spellings.
     */
    private String only_login_key;
    private String userface;
    private String oauth_token;
    private String oauth_token_secret;
    private String upwd;
    private String code;
    /**
     * The only primitive field, so it reads 0 until setType runs, while every String field reads
     * null until it is set.
     */
    private int type;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getUname() {
        return uname;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getOnly_login_key() {
        return only_login_key;
    }

    public void setOnly_login_key(String only_login_key) {
        this.only_login_key = only_login_key;
    }

    public String getUserface() {
        return userface;
    }

    public void setUserface(String userface) {
        this.userface = userface;
    }

    public String getOauth_token() {
        return oauth_token;
    }

    public void setOauth_token(String oauth_token) {
        this.oauth_token = oauth_token;
    }

    public String getOauth_token_secret() {
        return oauth_token_secret;
    }

    public void setOauth_token_secret(String oauth_token_secret) {
        this.oauth_token_secret = oauth_token_secret;
    }

    public String getUpwd() {
        return upwd;
    }

    public void setUpwd(String upwd) {
        this.upwd = upwd;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
