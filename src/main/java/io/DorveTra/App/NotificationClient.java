package io.DorveTra.App;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import org.qtproject.qt5.android.bindings.QtActivity;

/**
 * This activity opens when any notification posted by ELServiceWlink is tapped.
 */
public class NotificationClient extends QtActivity {
    public NotificationClient() {
        System.out.println("mzh-notification-test-display");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        System.out.println("1111");
        super.onCreate(savedInstanceState);
        initData();
    }
    private void initData(){
        Intent common = new Intent(this,ELServiceWlink.class);
        // Starting with startForegroundService on O and later requires the service to call
        // startForeground, which ELServiceWlink.initData does.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            System.out.println("6666");
            //API 26 及以上
            startForegroundService(common);
        }else{
            //小于 API 26
            startService(common);
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            // A channel that a foreground service still uses can't be deleted, so the service is
            // stopped first. It creates the channel again in its next onCreate.
            stopService(new Intent(this,ELServiceWlink.class));
            notificationManager.deleteNotificationChannel(Constant.CHANNEL_ONE_ID);
        }
    }
}
