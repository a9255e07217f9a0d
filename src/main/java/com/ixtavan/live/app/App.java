/*
 * Gives the app a process-wide context and a static toast helper that any thread can call.
 * Messages are queued to a handler, which shows them as long toasts.
 */
package com.ixtavan.live.app;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.widget.Toast;

public class App extends MultiDexApplication {

    /**
     * Created during class initialization, so it binds to the looper of the thread that first
     * loads App.
     */
    private  static Handler oHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 0x53){
                Toast.makeText(oContext, msg.obj.toString(),Toast.LENGTH_LONG).show();
            }
            super.handleMessage(msg);
        }
    };

    public static Context oContext = null;


    @Override
    public void onCreate() {
        oContext = getApplicationContext();
        super.onCreate();
    }

    public static void toaskMessage(String sMsg){
        if(!TextUtils.isEmpty(sMsg)){
            Message oMsg = new Message();
            oMsg.what = 0x53;
            oMsg.obj = sMsg;
            oHandler.sendMessage(oMsg);
        }
    }

}
