/*
 * Static entry point that forwards login, registration and current-user lookup to one shared
 * UserInfoDao instance.
 */
package com.ixtavan.live.app.user;

import com.ixtavan.live.app.common.Constant;

public class UserInfoBiz {
    private static UserInfoDao oDao = new UserInfoDaoImpl();


    public static boolean userLogin(UserInfo login) {
        return oDao.userLogin(login);

    }

    public static void getLoginUserInfo() {
        // Overwrites the shared login user with whatever the DAO returns; UserInfoDaoImpl returns
        // null here.
        Constant.loginUserInfo = oDao.getLoginUserInfo();
    }

    public static boolean userRegister(UserInfo userInfo) {

        return oDao.userRegister(userInfo);
    }
}
