/*
 * Counts mobile and Wi-Fi data use in a background Android service, storing it in three SQLite
 * databases: running totals per network type (catch), one row per type per day (report), and
 * per-app totals (app). onCreate opens the databases and loads settings, and onStartCommand starts
 * a MonitorThread that drives the package-private methods. updateNetworkType must run before
 * recordFlowUsage, because the sample branch and the database rows it updates both depend on
 * networkType. Byte baselines, threshold alert flags and notification counters are held in fields
 * and shared between those calls. Notifications report threshold crossings, billing-cycle resets,
 * service stops and a periodic usage summary.
 */
package com.minefen.flow_manager.Service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.minefen.flow_manager.Activity.Main;
import com.minefen.flow_manager.Activity.settings.FlowDbHelper;
import com.minefen.flow_manager.Activity.settings.Settings;
import com.minefen.flow_manager.Activity.settings.SettingKey;
import com.minefen.flow_manager.R;
import com.minefen.flow_manager.View.UidComparator;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackService extends Service {
    private   final   byte  unsetType =   -1;      //设置类型

    /*提醒设置成员*/
    boolean          detectFlow;          //是否启动流量监测
    /**
     * Set after the warning alert is sent, so checkFlowThresholds alerts only once per level;
     * applySettings and clearCatchData clear it again.
     */
    private boolean  bfWarned;            //预警标志
    private boolean  overWarned;          //超流量标志
    /**
     * Compared with the accumulated byte total of traffic type 0; a value of zero or below
     * disables that check.
     */
    private long     bfThreshold;         //超预警界限流量
    private long     ovThreshold;         //超满流量界限流量
    private boolean  soundOn;             //提醒音开关
    private boolean  vibrateOn;
    /**
     * Milliseconds, derived from the minute setting in applySettings; for example, 5 minutes
     * becomes 300000.
     */
    private int      memoIntervalMs;      //回收超时
    private String   memoFilter;
    /**
     * Milliseconds added up by advanceMemoTimer and set back to 0 each time it reaches
     * memoIntervalMs.
     */
    private int      memoElapsed;
    boolean          memoEnabled;
    private boolean  memoNotify;

    /*网络流量成员*/
    private long     mobileLastTotal;     //移动网络更新流量
    private long     wifiLastTotal;       //Wi-Fi更新流量
    /**
     * While false, the next sample in that branch only stores a baseline, so its flow is 0.
     */
    private boolean  mobileBaseSet;
    private boolean  wifiBaseSet;

    /*网络类型成员*/
    private int      networkType;      //当前网络类型

    /*数据库成员*/
    private String   appDbName;          //应用数据库名字
    private String   reportDbName;       //流量统计数据库名字
    private String   catchDbName;        //捕获流量数据库名字
    private SQLiteDatabase appDb;           //应用数据库
    private SQLiteDatabase reportDb;        //流量统计数据库
    private SQLiteDatabase catchDb;         //捕获流量数据库

    /*日期成员*/
    private int      dateYear;
    private int      dateMonth;
    private int      dateDay;

    /*通知和定时提醒设置变量*/
    private int      remoteRate;    //每隔多少次更新发出一次通知
    /**
     * applySettings starts this at remoteRate, so the first onRemoteTick shows the summary at
     * once.
     */
    private int      remoteCount;   //通知计数
    boolean  remoteMode;    //通知模式开关
    boolean  serviceReady;

    /*其他业务对象*/
    private boolean    flowNotifyShown;

    private ActivityManager activityManager;
    PowerManager powerManager;
    private Thread monitorThread;
    private Binder binder = new LocalBinder( this );

    @Override
    public IBinder onBind( Intent intent ) {
        return binder;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        initDatabases();
        loadSettings();  // 读取用户设定
    }

    private void initDatabases(){

        // Set true before the databases are opened, and it stays true even if opening fails.
        serviceReady = true;
        appDbName = getString(R.string.db_app);
        catchDbName = getString( R.string.db_catch );
        reportDbName = getString( R.string.db_report );

        try {
            // If a helper throws, that database and any opened after it stay null; the getters
            // then return null, and later queries fail inside their own try blocks.
            appDb = new FlowDbHelper( this, appDbName + ".db", null, 1 ).getWritableDatabase();

            reportDb = new FlowDbHelper( this, reportDbName + ".db", null, 1 ).getWritableDatabase();

            catchDb = new FlowDbHelper( this, catchDbName + ".db", null, 1 ).getWritableDatabase();

        }
        catch( Exception e ) {
            e.printStackTrace();
        }

        this.activityManager = ((ActivityManager)
                this.getSystemService( Context.ACTIVITY_SERVICE ));

        this.powerManager = ((PowerManager) getSystemService(Context.POWER_SERVICE));
    }

    private void loadSettings() {
        Settings   setting = new Settings( this );
        HashMap settings = setting.getSettings();

        applySettings( settings );
        flowNotifyShown = false;
    }

    /**
     * Every key must be present with exactly the boxed type being cast; a missing entry makes the
     * unboxing assignment throw.
     */
    private void applySettings( HashMap settings ){

        remoteMode = (Boolean)             settings.get( SettingKey.REMOTE_MODE );
        remoteRate = (Integer)             settings.get( SettingKey.REMOTE_RATE );
        detectFlow = (Boolean)             settings.get( SettingKey.DETECT_FLOW );
        bfThreshold = (Long)                settings.get( SettingKey.BF_FLOW );
        ovThreshold = (Long)                settings.get( SettingKey.OV_FLOW );
        dateYear = (Integer)               settings.get( SettingKey.DATE_YEAR );
        dateMonth = (Integer)               settings.get( SettingKey.DATE_MONTH );
        dateDay = (Integer)               settings.get( SettingKey.DATE_DATE );
        soundOn = (Boolean)             settings.get( SettingKey.SOUND );
        vibrateOn = (Boolean)             settings.get( SettingKey.VIBRATOR );
        memoEnabled = (Boolean)             settings.get( SettingKey.RELX_MEMO_SWITCH );
        memoNotify = (Boolean)             settings.get( SettingKey.RELX_MEMO_NOTI);
        memoFilter = (String)              settings.get( SettingKey.RELX_MEMO_FILTER );
        memoIntervalMs = (Integer)               settings.get( SettingKey.RELX_MEMO_TIME ) * 60 * 1000;

        // Reapplying settings restarts the notification cadence and re-arms both threshold alerts.
        remoteCount = remoteRate;
        bfWarned = false;
        overWarned = false;
     }

    @Override
    public int onStartCommand( Intent  intent, int flag, int startId ){
        // A start command while the MonitorThread still runs starts no second one.
        startUpdateThread();
        return super.onStartCommand( intent, flag, startId );
    }

    private void  startUpdateThread() {
        // 启动流量更新线程

        if( monitorThread == null || !monitorThread.isAlive() ){
            monitorThread = new MonitorThread( this );
            monitorThread.start();
        }
    }

    /**
     * getActiveNetworkInfo returns null when nothing is connected; the caught NullPointerException
     * marks that case, clears the summary notification and returns false.
     */
    final boolean updateNetworkType(){

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService( CONNECTIVITY_SERVICE );
        int    type;

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        try{
            type = networkInfo.getType();
        }
        catch( NullPointerException npe ) {
            networkType = -1;
            if( flowNotifyShown ){
                cancelFlowNotification();
            }
            return false;
        }

        // For example, TYPE_MOBILE_MMS maps to 0, while TYPE_WIFI keeps its constant 1 and so
        // matches the Wi-Fi branch of recordFlowUsage.
        networkType = isSupportedNetwork( type ) ? 0 : type;
        return true;
    }

    public boolean isSupportedNetwork( int type ){
        boolean result = false;

        // Only these five mobile types return true; every other type falls through and returns
        // false.
        switch( type ){
            case ConnectivityManager.TYPE_MOBILE:
                result = true;
                break;
            case  ConnectivityManager.TYPE_MOBILE_DUN:
                result = true;
                break;
            case ConnectivityManager.TYPE_MOBILE_MMS:
                result = true;
                break;
            case ConnectivityManager.TYPE_MOBILE_SUPL:
                result = true;
                break;
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
                result = true;
        }

        return  result;
    }

    final void checkAndResetCycle() {
        // 检测是否有必要重置一个计费周期

        Calendar     now = Calendar.getInstance();
        // The clone keeps the current time of day, so on the reset date itself now equals resetDay
        // and the reset runs. For example, dateMonth 3 and dateDay 5 set the 5th of March.
        Calendar     resetDay = (Calendar)now.clone();

        resetDay.set( dateYear, dateMonth-1, dateDay );
        if( now.compareTo(resetDay) >= 0 ){
            Settings    setting = new Settings( this );

            // Settings are read again after the date is stored, so the next check compares against
            // whatever date setDateDate saved.
            setting.setDateDate( dateDay );
            clearCatchData();
            applySettings( setting.getSettings() );
        }
    }

    private void clearCatchData() {

        try {
            // Rows are zeroed rather than deleted because addCatchFlow only updates an existing
            // row and never inserts one.
            catchDb.execSQL("update " + catchDbName + " set traffic_flow = 0 where traffic_type == 0");
            catchDb.execSQL("update " + catchDbName + " set traffic_flow = 0 where traffic_type == 1");

            sendNotification( FlowAlert.EXPIRE, 0 );

            bfWarned = false;
            overWarned = false;
        }
    catch(SQLException e) {
            e.printStackTrace();
            Log.d("TestService", "clearDataByCatchError");
        }
    }

    /**
     * Returns traffic_flow from the first row of the given type; any failure, including no
     * matching row (getLong on an empty cursor throws), yields 0.
     */
    private long queryTrafficFlow( int  trafType ){
        Cursor   c = null;
        long     flow;

        try{
            c = catchDb.query(catchDbName, null, "traffic_type ==" + trafType, null, null, null, null);
            c.moveToFirst();
            flow = c.getLong( c.getColumnIndex( "traffic_flow" ) );
        }
        catch( Exception e ){
            e.printStackTrace();
            Log.d("TestService", "queryFlowError");
            return 0;
        }
        finally{
            if( c != null ) c.close();
        }

        return flow;
    }

    final void checkFlowThresholds() {
        //如果超过报警阈值则启动超流量报警功能

        long   catchFlow = queryTrafficFlow( 0 );   //查询已使用3G流量
        // Both alerts can fire in one call. For example, with 500 MB and 1 GB limits, a jump from
        // 400 MB to 1.1 GB sends the warning and then the over-flow alert.
        if( bfThreshold > 0 && catchFlow >= bfThreshold && !bfWarned) {
            sendNotification(FlowAlert.WARNING, catchFlow);

            bfWarned = true;
        }
        if( ovThreshold > 0 && catchFlow >= ovThreshold && !overWarned){
            sendNotification( FlowAlert.OVER_FLOW, catchFlow );

            overWarned = true;
        }
    }

    final void  onRemoteTick(){
        // With remoteRate 3, the summary shows, then three ticks only count up (1, 2, 3), and the
        // fourth shows it again, so it appears every remoteRate + 1 ticks.
        if( remoteCount < remoteRate ) {
            remoteCount++;
        }
        else{
            showFlowNotification();
            remoteCount = 0;
        }
    }

    /**
     * Every alert uses notification id 0, so a new alert replaces the one still showing.
     * FLAG_AUTO_CANCEL removes it when tapped.
     */
    final void  sendNotification( FlowAlert  alert, long flow ) {
        String    title = "";
        String    text = "";

        switch( alert ) {
            case WARNING:
                title = getString( R.string.service_noti_title_bf );
                text = getString(R.string.service_noti_flow_use_much) + formatFlow( flow );
                break;

            case OVER_FLOW:
                title = getString( R.string.service_noti_title_ov );
                text = getString( R.string.service_noti_flow_use_much ) + formatFlow( flow );
                break;

                case EXPIRE:
                title = getString( R.string.service_noti_title );
                text = getString( R.string.service_noti_expire );
                break;

            // The last case needs no break; any other FlowAlert value posts empty title and text.
            case SERVICE_STOP_ERROR:
                title = getString( R.string.service_noti_title );
                text = getString( R.string.service_noti_error );
        }

        NotificationManager nm = ( NotificationManager ) getSystemService( NOTIFICATION_SERVICE );
        Intent        intent = new Intent( this, Main.class );
        PendingIntent pi = PendingIntent.getActivity( this, 0, intent, 0 );
        Notification   noti = new Notification( R.drawable.ic_home, title, System.currentTimeMillis() );

        if( soundOn )
            noti.defaults |= Notification.DEFAULT_SOUND;
        if( vibrateOn )
            noti.defaults |= Notification.DEFAULT_VIBRATE;

        noti.flags = Notification.FLAG_AUTO_CANCEL;
        noti.setLatestEventInfo( this, title, text, pi );
        nm.notify( 0, noti );
    }

    /**
     * This ongoing summary uses id 79978, the same id cancelFlowNotification removes.
     * setOnlyAlertOnce keeps re-posting under that id from alerting again, and any networkType
     * other than 0 or 1 leaves the text empty.
     */
    private void showFlowNotification(){
        NotificationManager notificationManager = ( NotificationManager )
                getSystemService( Context.NOTIFICATION_SERVICE );
        Intent intent = new Intent( this, Main.class );
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder( this );
        StringBuffer buf = new StringBuffer();

        switch( networkType ) {
            case 0:
                String  str       = formatFlow( queryTrafficFlow( 0 ) ).toString();

                buf.append("3G ").append(getResources().getString(R.string.app_use_flow)).append(str);
                break;

            case 1:
                String  strWifi   = formatFlow( queryTrafficFlow( 1 ) ).toString();

                buf.append("WIFI ").append(getResources().getString(R.string.app_use_flow)).append(strWifi);
                break;
        }

        builder.setContentTitle( getString(R.string.service_noti_title ));
        builder.setOnlyAlertOnce(true);
        builder.setContentText( buf.toString());
        builder.setSmallIcon( R.drawable.ic_launcher );
        builder.setLargeIcon( BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher) );
        builder.setContentIntent( pi );

        Notification   notification = builder.getNotification();
        // Plain assignment replaces any flags the builder set; FLAG_NO_CLEAR keeps the summary
        // from being swiped away.
        notification.flags = Notification.FLAG_NO_CLEAR;

        notificationManager.notify( 79978, notification );
        flowNotifyShown = true;
    }

    private void cancelFlowNotification(){
        NotificationManager notificationManager = ( NotificationManager )
                getSystemService( Context.NOTIFICATION_SERVICE );

        notificationManager.cancel( 79978 );
        flowNotifyShown = false;
    }

    /**
     * Returns false for unsupported networks or on any exception. Per-app and system rows are
     * updated on every supported sample, even when flow is 0.
     */
    final boolean recordFlowUsage() {
        long       rxBytes;
        long       txBytes;
        long       flow;
        long       appTotal    = 0;
        long       appFlow;
        boolean    result      = true;
        Cursor     appCursor = null;

        try {
            /*更新catch表流量*/
            if( networkType == 0 ){
                rxBytes = TrafficStats.getMobileRxBytes();
                txBytes = TrafficStats.getMobileTxBytes();
                long  total = rxBytes + txBytes;

                if( !mobileBaseSet ){
                    mobileLastTotal = total;
                    mobileBaseSet = true;
                }
                // For example, a previous sum of 10,000,000 and a new one of 10,250,000 give a
                // flow of 250,000. After a counter drop (such as a reboot), flow is negative,
                // nothing is added, and the baseline moves to the lower value.
                flow = total - mobileLastTotal;
                mobileLastTotal = total;
                // The device-wide totals that Wi-Fi reads grow with mobile traffic too, so the
                // next Wi-Fi sample only sets a new baseline.
                wifiBaseSet = false;
            }
            else if( networkType == 1 ){
                rxBytes = TrafficStats.getTotalRxBytes();
                txBytes = TrafficStats.getTotalTxBytes();
                long  total = rxBytes + txBytes;

                if( !wifiBaseSet ){
                    wifiLastTotal = total;
                    wifiBaseSet = true;
                }
                flow = total - wifiLastTotal;
                wifiLastTotal = total;
            }
            else
                return  false; // 其他网络类型不统计

            // Only positive deltas reach the catch total and today's report row.
            if( flow > 0 ) {
                addCatchFlow( flow );
                /*更新report表流量*/
                addReportFlow(flow);
            }

            PackageManager    pkgManager = this.getPackageManager();
            List<PackageInfo> pkgList = pkgManager.getInstalledPackages( 0 );
            Map<Integer, Object[]> appMap = new HashMap();  //应用包记录
            for( PackageInfo pkg : pkgList  ){
                int    uid  = pkg.applicationInfo.uid;
                Object[]  info = new  Object[3];

                info[0] = pkg.applicationInfo.packageName;  //应用包名
                info[1] = pkg.applicationInfo.loadLabel( pkgManager );  //应用名称显示
                info[2] = null;
                // Packages sharing a uid overwrite each other here, so the package listed last
                // names that uid.
                appMap.put( uid, info );
            }

            List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
            // Sorting puts processes of the same uid next to each other. The prevUid check then
            // handles each uid only once per pass.
            Collections.sort(processes, new UidComparator());
            int prevUid = 0;
            for ( int i = 0; i < processes.size(); i++) {
                int uid = processes.get(i).uid;
                Object[] appInfo = appMap.get(uid);
                // A process whose uid has no installed package, such as an isolated one, is
                // left to the system row.
                if (appInfo == null) continue;
                String pkgName = (String) appInfo[0];
                String appName = (String) appInfo[1];

                rxBytes = TrafficStats.getUidRxBytes(uid);
                txBytes = TrafficStats.getUidTxBytes(uid);
                appFlow = rxBytes + txBytes;
                // 收发流量均不支持统计时两者之和为 -2
                if (prevUid != uid && appFlow != -2) {
                    appCursor = appDb.query(appDbName, null, "app_pk_name == '" + pkgName + "'", null, null, null, "app_uid ASC");
                        if(appCursor.getCount() == 0) {
                            appDb.execSQL("insert into " + appDbName + "(app_pk_name,app_name,app_uid,app_flow,app_per_flow) values(?,?,?,?,?)",
                                    new Object[] { pkgName, appName, uid, 0, appFlow });
                        }
                        else{
                            appCursor.moveToFirst();
                            long  preAppFlow = appCursor.getLong(appCursor.getColumnIndex("app_per_flow"));
                            long  appCurFlow = appCursor.getLong(appCursor.getColumnIndex("app_flow"));
                            // For example, app_per_flow 4,000 and a counter of 6,500 give gains of
                            // 2,500, added to app_flow and appTotal; a counter drop gives negative
                            // gains, which add nothing but still reset the baseline below.
                            long  gains = appFlow - preAppFlow;

                            if (uid != appCursor.getInt(appCursor.getColumnIndex("app_uid"))) {
                                appDb.execSQL("update " + appDbName + " set app_flow = 0, app_uid = " + uid + " where app_pk_name = '" + pkgName + "'");
                                // The new uid's counter only becomes the baseline, as for a new row.
                                gains = 0;
                            }

                            if(gains > 0) {
                                appDb.execSQL("update " + appDbName + " set app_flow = " + (appCurFlow + gains) + " where app_pk_name = '" + pkgName + "'");
                                appTotal += gains;
                            }
                            appDb.execSQL("update " + appDbName + " set app_per_flow = " + appFlow + " where app_pk_name = '" + pkgName + "'");
                        }
                    prevUid = uid;

                        if(appCursor != null) {
                            appCursor.close();
                            appCursor = null;
                        }
                    }
                }

            // For example, flow 250,000 with app gains of 180,000 adds 70,000 to the system row.
            // When app gains reach or exceed flow, no system share is recorded.
            if( flow > appTotal ) {
                //剩下的未知流量归属为系统流量
                long  sysFlow = flow - appTotal;
                String   sysAppName  = getString(R.string.system_flow);

                appCursor = appDb.query(appDbName, null, "app_pk_name == '" + sysAppName + "'", null, null, null, "app_uid ASC");
                if(appCursor.getCount() == 0) {
                    appDb.execSQL("insert into " + appDbName + "(app_pk_name,app_name,app_uid,app_flow,app_per_flow) values('" +
                            sysAppName + "','" + sysAppName + "'," + 9999 + "," + sysFlow + "," + sysFlow + ")");
                }
                else{
                    appCursor.moveToFirst();
                    long    appCurFlow = appCursor.getLong(appCursor.getColumnIndex("app_flow"));

                    // sysFlow is always positive here, as flow > appTotal.
                    appDb.execSQL("update " + appDbName + " set app_flow = " + (appCurFlow + sysFlow) + " where app_pk_name = '" + sysAppName + "'");
                    // For this row app_per_flow holds the last share added, not a counter
                    // baseline.
                    appDb.execSQL("update " + appDbName + " set app_per_flow = " + sysFlow + " where app_pk_name = '" + sysAppName + "'");
                }

                if(appCursor != null) {
                    appCursor.close();
                    appCursor = null;
                }
            }

            return result;
        }
        catch( Exception e ) {
            e.printStackTrace();
            Log.d("TestService", "insertOrUpDateFlowInfoError");
            return false;
        }
        finally {
            // Closes a cursor left open when an exception broke out of the per-app loop.
            if( appCursor != null )
                appCursor.close();
        }
    }

    /**
     * Adds flow to the catch row for the current networkType. The row must already exist; if it
     * does not, the read throws, the error is logged and the delta is lost.
     */
    private void addCatchFlow(long flow) {
            Cursor catchCursor = null;

            try {
                catchCursor = catchDb.query(catchDbName, null, "traffic_type == " + networkType, null, null, null,
                        "traffic_type asc");
                catchCursor.moveToFirst();
                long catchFlow = catchCursor.getLong(catchCursor.getColumnIndex("traffic_flow"));

                catchDb.execSQL("update " + catchDbName + " set traffic_flow = " + (catchFlow + flow) + " where traffic_type = " + networkType);
                catchCursor.close();
                catchCursor = null;
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("TestService", "upDateCatchError");
            } finally {
                if (catchCursor != null)
                    catchCursor.close();
            }

    }

    /**
     * Keeps one row per traffic type per local calendar day: the day's first positive delta
     * inserts the row with per_flow 0, and later deltas add to traffic_flow.
     */
    private void addReportFlow(long flow) {
            Cursor reportCursor = null;

            try {
                reportCursor = reportDb.query(reportDbName, null, "traffic_type == " +
                        networkType + " and rec_day == date('now','localtime')", null, null, null, null);
                if (reportCursor.getCount() == 0) {
                    reportDb.execSQL("insert into " + reportDbName + "(traffic_type,traffic_flow,per_flow,rec_day) values(" +
                            networkType + "," + flow + "," + 0 + "," + "date('now','localtime'))");
                } else {
                    reportCursor.moveToFirst();
                    long reportFlow = reportCursor.getLong(reportCursor.getColumnIndex("traffic_flow"));

                    reportDb.execSQL("update " + reportDbName + " set traffic_flow = " + (reportFlow + flow) +
                            " where rec_day == date('now','localtime') and traffic_type = " + networkType);
                }
                reportCursor.close();
                reportCursor = null;
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("TestService", "insertOrUpDateReportError");
            } finally {
                if (reportCursor != null)
                    reportCursor.close();
            }
    }

    private CharSequence formatFlow(long flow) {
        String   raw;
        CharSequence formatted;
        DecimalFormat  fmt = new DecimalFormat( "0.00" );
        // The comparisons are strict, so exactly 1024 bytes prints as "1024\nBYTE". For example,
        // 1536 gives "1.50\nKB" and 1,572,864 gives "1.50\nMB"; the newline splits number and unit
        // in the notification text.
        if( flow > 1048576 ) {
            raw = fmt.format( flow / (float) 1024 / 1024 );
            formatted = raw + "\nMB";
        }
        else if( flow > 1024 ){
            raw = fmt.format( flow / (float) 1024 );
            formatted = raw + "\nKB";
        }
        else
            formatted = String.valueOf( flow ) + "\nBYTE";

        return formatted;
    }

    @Override
    public void onDestroy(){
        closeDatabases();
        sendNotification(FlowAlert.SERVICE_STOP_ERROR, 0);
        super.onDestroy();
    }

    /**
     * Each handle is nulled after closing, so a second call does nothing.
     */
    private void closeDatabases() {
        if( appDb != null ){
            appDb.close();
            appDb = null;
        }
        if( reportDb != null ){
            reportDb.close();
            reportDb = null;
        }
        if( catchDb != null ) {
            catchDb.close();
            catchDb = null;
        }
    }

    /**
     * Returns the service's own live handle; it is closed and nulled in onDestroy, so callers must
     * not keep using it after that.
     */
    public SQLiteDatabase getReportDatabase(){
        return reportDb;
    }

    /**
     * Besides applying the values, this re-arms the threshold alerts and then immediately shows or
     * removes the summary notification to match remoteMode.
     */
    public void  updateSettings( HashMap settings ) {
        applySettings( settings );
        if( !remoteMode ){
            cancelFlowNotification();
        }
        else {
            showFlowNotification();
        }
    }

    public SQLiteDatabase getAppDatabase(){
        return appDb;
    }

    public  SQLiteDatabase   getCatchDatabase(){
        return catchDb;
    }

    /**
     * For example, calls every 2000 ms with a 5-minute setting start ReleaseMemo on the 150th
     * call. memoEnabled is not checked here, and with a 0-minute setting every call starts the
     * service.
     */
    void advanceMemoTimer(int  intervalMs ) {

        memoElapsed += intervalMs;
        if (memoElapsed >= memoIntervalMs) {
            memoElapsed = 0;
            Intent releaseMemoIntent = new Intent(this, ReleaseMemo.class);
            releaseMemoIntent.putExtra("NOTI_KEY", memoNotify);
            releaseMemoIntent.putExtra("FILTER_KEY", memoFilter);
            startService(releaseMemoIntent);
        }
    }
}
