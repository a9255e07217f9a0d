/*
 * Contract for logging a user in, registering one, and fetching the logged-in user.
 */
package com.ixtavan.live.app.user;

public interface UserInfoDao {
    boolean userLogin(UserInfo login);

    boolean userRegister(UserInfo userInfo);

    UserInfo getLoginUserInfo();
}
