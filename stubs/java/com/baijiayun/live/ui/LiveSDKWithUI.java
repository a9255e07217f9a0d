// Stand-in for the live-class SDK (not served by the registries here). It has no live room: it
// checks the join code and name and opens LiveRoomActivity, which shows them.
package com.baijiayun.live.ui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public class LiveSDKWithUI {

    public interface LiveSDKEnterRoomListener {
        void onError(String errorMsg);
    }

    public static void enterRoom(Context context, String code, String name, LiveSDKEnterRoomListener listener) {
        if (TextUtils.isEmpty(code)) {
            listener.onError("参加码为空");
            return;
        }
        if (TextUtils.isEmpty(name)) {
            listener.onError("名字为空");
            return;
        }
        Intent intent = new Intent(context, LiveRoomActivity.class);
        intent.putExtra(LiveRoomActivity.EXTRA_CODE, code);
        intent.putExtra(LiveRoomActivity.EXTRA_NAME, name);
        context.startActivity(intent);
    }
}
