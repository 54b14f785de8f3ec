/*
 * Runs as a started service that reads a key-value database of pending offline notifications and
 * posts at most one status-bar notification per start. onStart calls checkDBInfo, which scans a
 * stored key list for the first key whose entry still exists, then either removes that entry or
 * posts it through showNotify and showStatusBarNotification once its delay has passed since a
 * stored tick. The database helper's static context is set at the start of checkDBInfo and cleared
 * at its end. Tapping the notification starts ResumeGameService.
 */
package com.jalvedex.game;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemClock;
import android.widget.RemoteViews;

import com.jalvedex.game.database.PPYGameDatabase;
import com.jalvedex.game.database.PPYGameDatabaseManager;

import java.util.Vector;

public class DaemonService extends Service {
    
    static final String DB_NAME = "offline_notification";
    /**
     * Names the entry that holds the list of notification keys, stored as byte arrays.
     */
    static final String KEY = "offline_notification";
    static final String TICK_KEY = "elapsed_realtime";
    /**
     * The same id is passed to the manager and as an extra, so each new post replaces the previous
     * notification.
     */
    static final int NOTIFICATION_ID = 20150702;
    public PPYGameDatabase pdb = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; all work happens through start requests.
        return null;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override 
    public void onStart(Intent intent, int startId) {
        // Any exception, such as a malformed entry or a missing tick value, is swallowed and ends
        // this run without a notification.
        try {
            Context context = getApplicationContext();
            checkDBInfo(context);
        } catch (Exception e) { 
        }
    }
    
    public void showNotify(Context context, String title, String message) {
        // Posts only while there is no CanvasActivity instance.
        if(CanvasActivity.instance == null) {
            if(context != null) {
                Intent i = new Intent(context, ResumeGameService.class);
                // The millisecond timestamp in the data URI makes each Intent distinct under
                // Intent equality, so FLAG_UPDATE_CURRENT does not reuse an earlier PendingIntent.
                i.setData(Uri.parse("test://" + System.currentTimeMillis()));
                i.putExtra("notification_id", NOTIFICATION_ID);
                PendingIntent pIntent = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                showStatusBarNotification(context, title, message, 0, pIntent, NOTIFICATION_ID);
            }
        }
    }

    public void checkDBInfo(Context context){
        PPYGameDatabase.setContext(context);
        String key = null;
        Object info = null;
        PPYGameDatabaseManager m = PPYGameDatabaseManager.getInstance();
        // If the database cannot be opened, only the context reset at the end runs.
        PPYGameDatabase database = m.openDatabase(DB_NAME, 1);
        if(database != null){
            Object keylist = database.kvGet(KEY);

            // Find the first stored key that still has a pending notification
            if(keylist != null && keylist instanceof Vector){
                Vector k_list = (Vector)keylist;
                if(k_list.size() > 0){
                    // Elements that are not byte arrays are skipped. The loop stops at the first
                    // key with a stored value; if none has one, info stays null and nothing else
                    // happens.
                    for(int i=0;i<k_list.size();i++){
                        Object t_key = k_list.get(i);
                        if(t_key instanceof byte[]){
                            key = new String((byte[])t_key);
                            info = database.kvGet(key);
                            if(info != null) break;
                        }
                    }
                }  
            }


            // Entry layout: title, content, delay in seconds, finished flag
            if(info != null){
                Vector v = (Vector) info;
                String title = null;
                String content = null;
                int deletetime = 0;
                int finishflag = 0;
                // Title and content are read only when there are at least two elements; otherwise
                // both stay null.
                if(v.size() > 1){
                    if(v.get(0) instanceof byte[]) title = new String((byte[]) v.get(0));
                    if(v.get(1) instanceof byte[]) content = new String((byte[]) v.get(1));
                }
                if(v.size() > 2 && v.get(2) instanceof Integer){
                    deletetime = (Integer) v.get(2);
                }
                if(v.size() > 3 && v.get(3) instanceof Integer){
                    finishflag = (Integer) v.get(3);
                }
                if(finishflag == 0) {
                    // Both values are whole seconds of elapsed realtime. A missing tick entry
                    // throws on unboxing, which onStart swallows. Example: stored 1000, now 1700,
                    // delay 600 gives 700 > 600, so it fires. After a reboot the clock restarts
                    // below the stored value, and the time since boot counts.
                    long lastTime = (Long) database.kvGet(TICK_KEY);
                    long currTime = SystemClock.elapsedRealtime()/1000;
                    if (currTime < lastTime) lastTime = 0;
                    if (currTime -lastTime > deletetime){
                        // The entry is cleared before posting, so it fires once, and a later start
                        // moves on to the next key that still has a value.
                        database.kvSaveObject(key, null);
                        showNotify(context,title,content);
                    }
                }else{
                    // A finished entry is deleted without posting anything.
                    database.kvSaveObject(key, null);
                }
            }
        }
        // Clears the static context set at the top.
        PPYGameDatabase.setContext(null);
    }
    
    public void showStatusBarNotification(Context context,String title, String message, int mNumber, PendingIntent intent, int id) {
        PackageManager pm = context.getPackageManager();
        Notification notification = new Notification();
        notification.when = System.currentTimeMillis();
        try {
            // If the package lookup fails, the icon stays at its default value of zero.
            notification.icon = pm.getApplicationInfo(context.getPackageName(), 0).icon;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        notification.number = mNumber;
        // Layout and view ids are looked up by name at runtime; a missing resource makes
        // getIdentifier return 0.
        int lid = context.getResources().getIdentifier("ppy_notification_type3", "layout", context.getPackageName());
        RemoteViews contentView = new RemoteViews(context.getPackageName(),lid);
        int af_title_id = context.getResources().getIdentifier("af_title", "id", context.getPackageName());
        int af_desc_id = context.getResources().getIdentifier("af_desc", "id", context.getPackageName());
        contentView.setTextViewText(af_title_id, title);
        contentView.setTextViewText(af_desc_id, message);
        notification.contentView = contentView;
        notification.tickerText = message;
        notification.contentIntent = intent;
        notification.defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
        // The sound is a raw resource named notification inside this package.
        notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/notification");
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, notification);
    }
    
}
