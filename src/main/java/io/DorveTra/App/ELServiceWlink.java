/*
 * Runs the app's Qt-backed background service and posts its notifications. When Android creates
 * the service, onCreate takes a partial wake lock, chooses what onStartCommand returns, puts the
 * service in the foreground with a quiet ongoing notification on Android 8.0 and later, and
 * registers six high-importance channels. A group of static methods posts alert and message
 * notifications through the static m_instance the constructor sets, so they work only after the
 * service object exists. Each post builds a fresh notification on its own channel and fixed ID,
 * and tapping it opens NotificationClient. The static wake lock stays held until onDestroy
 * releases it.
 */
package io.DorveTra.App;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import org.qtproject.qt5.android.bindings.QtService;

public class ELServiceWlink extends QtService
{
    /**
     * Value onStartCommand hands back to the system; init sets it once during onCreate.
     */
    private int startCommandResult;
    /**
     * Shared by all instances; null means no lock is held, which both acquireWakeLock and
     * releaseWakeLock test.
     */
    private static PowerManager.WakeLock wakeLock = null;
    /**
     * Set by the constructor and read by every static method here; while no service object exists
     * it is null, and those methods throw NullPointerException.
     */
    private static ELServiceWlink m_instance;
    private static NotificationManager m_notificationManager;
    private static Notification.Builder m_builder;
    /**
     * File that saveImageToGallery asks the media scanner to index; saveImageToGallerys replaces
     * it.
     */
    private static String imagePath="/storage/emulated/0/Pictures/万物智联APP.png";
    public ELServiceWlink()
    {
        System.out.println("ELServiceWlink:构造");
        m_instance = this;
    }

    /**
     * Posts under ID 7 on channel "alarm". Each post method uses its own fixed ID (online 2,
     * offline 3, friend 4, group 5, system 6, with 1 taken by the foreground notification), so a
     * new post of one kind replaces the previous one of that kind instead of stacking.
     */
    public static void notify(String content)
    {
        System.out.println("ELServiceWlink.notify");
        System.out.println(m_instance);
        m_notificationManager = (NotificationManager)ELServiceWlink.m_instance.getSystemService(Context.NOTIFICATION_SERVICE);
        m_builder = new Notification.Builder(m_instance);
        // On 8.0 and later the channel ID must match one registered in onCreate, or the system
        // won't show the notification.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            m_builder.setChannelId("alarm");
        }
        m_builder.setSmallIcon(R.drawable.icon);
        m_builder.setContentTitle("设备报警");
        m_builder.setTicker("设备报警");
        // DEFAULT_ALL asks for the default sound, vibration and lights; setAutoCancel removes the
        // notification once it is tapped.
        m_builder.setDefaults(Notification.DEFAULT_ALL);
        m_builder.setAutoCancel(true);

        Intent intent=new Intent(m_instance, NotificationClient.class);
        // Request code 0 and the same target Intent in every post method mean they all share one
        // PendingIntent that opens NotificationClient.
        PendingIntent pendingIntent=PendingIntent.getActivity(m_instance, 0, intent, 0);
        m_builder.setContentIntent(pendingIntent);
        m_builder.setContentText(content);
        m_notificationManager.notify(7, m_builder.build());
    }
    /**
     * Same steps as notify, under ID 2 on channel "gonline", but without ticker text.
     */
    public static void onlinenotify(String content){
        m_notificationManager = (NotificationManager)ELServiceWlink.m_instance.getSystemService(Context.NOTIFICATION_SERVICE);
        m_builder = new Notification.Builder(m_instance);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            m_builder.setChannelId("gonline");
        }
        m_builder.setSmallIcon(R.drawable.icon);
        m_builder.setContentTitle("设备上线");
        m_builder.setContentText(content);
        m_builder.setDefaults(Notification.DEFAULT_ALL);
        m_builder.setAutoCancel(true);
        Intent intent=new Intent(m_instance, NotificationClient.class);
        PendingIntent pendingIntent=PendingIntent.getActivity(m_instance, 0, intent, 0);
        m_builder.setContentIntent(pendingIntent);

        m_notificationManager.notify(2, m_builder.build());
    }
    /**
     * Same steps under ID 3 on channel "goffline".
     */
    public static void offlinenotify(String content){
        m_notificationManager = (NotificationManager)ELServiceWlink.m_instance.getSystemService(Context.NOTIFICATION_SERVICE);
        m_builder = new Notification.Builder(m_instance);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            m_builder.setChannelId("goffline");
        }
        m_builder.setSmallIcon(R.drawable.icon);
        m_builder.setContentTitle("设备离线");
        m_builder.setContentText(content);
        m_builder.setDefaults(Notification.DEFAULT_ALL);
        m_builder.setAutoCancel(true);
        Intent intent=new Intent(m_instance, NotificationClient.class);
        PendingIntent pendingIntent=PendingIntent.getActivity(m_instance, 0, intent, 0);
        m_builder.setContentIntent(pendingIntent);

        m_notificationManager.notify(3, m_builder.build());
    }
    /**
     * Same steps under ID 4 on channel "msg", with ticker text as in notify.
     */
    public static void usermsg(String content){
        m_notificationManager = (NotificationManager)ELServiceWlink.m_instance.getSystemService(Context.NOTIFICATION_SERVICE);
        m_builder = new Notification.Builder(m_instance);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            m_builder.setChannelId("msg");
        }
        m_builder.setSmallIcon(R.drawable.icon);
        m_builder.setContentTitle("好友消息");
        m_builder.setTicker("好友消息");
        m_builder.setContentText(content);
        m_builder.setDefaults(Notification.DEFAULT_ALL);
        m_builder.setAutoCancel(true);
        Intent intent=new Intent(m_instance, NotificationClient.class);
        PendingIntent pendingIntent=PendingIntent.getActivity(m_instance, 0, intent, 0);
        m_builder.setContentIntent(pendingIntent);

        m_notificationManager.notify(4, m_builder.build());
    }
    /**
     * Same steps under ID 5 on channel "classMsg".
     */
    public static void classmsg(String content){
        m_notificationManager = (NotificationManager)ELServiceWlink.m_instance.getSystemService(Context.NOTIFICATION_SERVICE);
        m_builder = new Notification.Builder(m_instance);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            m_builder.setChannelId("classMsg");
        }
        m_builder.setSmallIcon(R.drawable.icon);
        m_builder.setContentTitle("群聊消息");
        m_builder.setContentText(content);
        m_builder.setDefaults(Notification.DEFAULT_ALL);
        m_builder.setAutoCancel(true);
        Intent intent=new Intent(m_instance, NotificationClient.class);
        PendingIntent pendingIntent=PendingIntent.getActivity(m_instance, 0, intent, 0);
        m_builder.setContentIntent(pendingIntent);

        m_notificationManager.notify(5, m_builder.build());
    }
    /**
     * Same steps under ID 6 on channel "system".
     */
    public static void systemnotify(String content){
        m_notificationManager = (NotificationManager)ELServiceWlink.m_instance.getSystemService(Context.NOTIFICATION_SERVICE);
        m_builder = new Notification.Builder(m_instance);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            m_builder.setChannelId("system");
        }
        m_builder.setSmallIcon(R.drawable.icon);
        m_builder.setContentTitle("系统助手");
        m_builder.setContentText(content);
        m_builder.setDefaults(Notification.DEFAULT_ALL);
        m_builder.setAutoCancel(true);
        Intent intent=new Intent(m_instance, NotificationClient.class);
        PendingIntent pendingIntent=PendingIntent.getActivity(m_instance, 0, intent, 0);
        m_builder.setContentIntent(pendingIntent);

        m_notificationManager.notify(6, m_builder.build());
    }
    /**
     * Uses plain startService, whereas NotificationClient uses startForegroundService on 8.0 and
     * later.
     */
    public static void startService(Context ctx)
    {
        ctx.startService(new Intent(ctx, ELServiceWlink.class));
        System.out.println("ELServiceWlink.startService");
    }
    /**
     * Only stores the path; nothing is scanned until saveImageToGallery runs.
     */
    public static void saveImageToGallerys(String path){
        imagePath=path;
    }
    public static void saveImageToGallery(Context context){
        // Asks the media scanner to index the file so gallery apps can list it; with null MIME
        // types the type is inferred from the file extension, and the null callback means no
        // completion is reported.
        MediaScannerConnection.scanFile(context, new String[]{imagePath},null, null);
    }
    @Override
    public void onCreate()
    {
        // Runs before super.onCreate; it reads m_instance, which the constructor has already set.
        acquireWakeLock();
        super.onCreate();
        init();
        // On 8.0 and later initData calls startForeground, which a service launched with
        // startForegroundService must do soon after it starts.
        initData();
        // Skipped below 8.0, where channels don't exist; creating an ID that already exists
        // doesn't add a second channel, so a repeated onCreate is harmless.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            createNotificationChannel("alarm","设备报警",NotificationManager.IMPORTANCE_HIGH);
            createNotificationChannel("gonline","设备上线",NotificationManager.IMPORTANCE_HIGH);
            createNotificationChannel("goffline","设备离线",NotificationManager.IMPORTANCE_HIGH);
            createNotificationChannel("msg","好友消息",NotificationManager.IMPORTANCE_HIGH);
            createNotificationChannel("classMsg","群聊消息",NotificationManager.IMPORTANCE_HIGH);
            createNotificationChannel("system","系统助手",NotificationManager.IMPORTANCE_HIGH);
        }
    }
    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel(String channelId, String channelName, int importance){
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        // Uses m_instance rather than this; once the constructor has run, both refer to the same
        // object.
        NotificationManager notificationManager=(NotificationManager)m_instance.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }

    private void init() {
        // From API 5 (Android 2.0) onwards, we can modify the behavior of Service.onStartCommand
        // to enable "sticky" mode so the system will restart our service if killed by the OS;
        // before API 5, we must keep compatibility so we return the old non-sticky code.
        final ApplicationInfo appInfo = getApplicationInfo();
        // onStartCommand returns the stored value.
        startCommandResult = appInfo.targetSdkVersion < 5 ? 0 : START_STICKY;
    }
    /**
     * Builds the ongoing notification that keeps the service in the foreground under ID 1, apart
     * from IDs 2 to 7 used by the post methods.
     */
    private void initData(){
        //new一个Intent对象，并指定Intent的动作为点击通知时转向NotificationClient
        Intent nfIntent = new Intent(this,NotificationClient.class);
        //新建Notification.Builder对象
        Notification.Builder builder = new Notification.Builder(this.getApplicationContext())
                //点击通知后的动作，这里转向NotificationClient
                .setContentIntent(PendingIntent.getActivity(this, 0, nfIntent, 0))
                .setSmallIcon(R.drawable.icon)  //设置状态栏中的小图片
                .setContentTitle("万物智联")//设置通知中心的标题
                .setContentText("正在守护您的设备...") //设置通知中心中的内容
                .setWhen(System.currentTimeMillis());
        //版本兼容
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            /*以下是对Android 8.0的适配*/
            //普通notification适配
            // IMPORTANCE_MIN keeps the ongoing service notification quiet and out of the status
            // bar.
            NotificationChannel notificationChannel = new NotificationChannel(Constant.CHANNEL_ONE_ID, Constant.CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_MIN);
            notificationChannel.enableLights(false); //如果使用中的设备支持通知灯，则说明此通知通道是否应显示灯
            notificationChannel.setShowBadge(false);//是否显示角标
            notificationChannel.setLockscreenVisibility(android.app.Notification.VISIBILITY_SECRET);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);
            //Builder构建器构建Notification
            builder.setChannelId(Constant.CHANNEL_ONE_ID);//与channelId对应
        }

        /*以下是对Android 8.0的适配*/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Below 8.0 nothing is built or shown, and the service stays an ordinary background
            // service.
            Notification notification = builder.build();
            //设置为前台服务
            startForeground(1, notification);
        }
    }
    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null means the service can be started but not bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Lets QtService do its own start handling first; its return value is then replaced by the
        // one init chose, e.g. START_STICKY for a targetSdkVersion of 26.
        super.onStartCommand(intent, flags, startId);
        return startCommandResult;
    }

    @Override
    public void onDestroy()
    {
        // Released before super.onDestroy so the CPU isn't kept awake after the service ends.
        releaseWakeLock();
        super.onDestroy();
    }

    private static void acquireWakeLock() {
        // The null check keeps a repeated onCreate from taking a second lock while one is still
        // held.
        if (wakeLock == null) {
            // PARTIAL_WAKE_LOCK keeps the CPU running while the screen may turn off; acquire
            // without a timeout holds it until releaseWakeLock.
            wakeLock = ((PowerManager) m_instance.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.ON_AFTER_RELEASE | PowerManager.PARTIAL_WAKE_LOCK, "ELServiceWlink");
            if (wakeLock != null) {
                wakeLock.acquire();
            }
        }
    }

    private static void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            // Clearing the field lets the next onCreate take a fresh lock.
            wakeLock = null;
        }
    }
}
