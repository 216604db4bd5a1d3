/*
 * Receives GCM push traffic for the app: a broadcast receiver forwards GCM intents into the
 * service. On creation the service asks GCM for a token when none is saved, and it stores the
 * token when a registration reply arrives. Each received message is saved as a numbered JSON entry
 * in shared preferences. If MainActivity is in the background the message is also counted, written
 * key by key, badged and posted as a notification; otherwise MainActivity is started at once with
 * it. savedValues is set in onCreate and read by every later step, so onCreate must run before any
 * command.
 */
package tw.midaren.premier;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

public class MessageReceivingService extends Service {
    /**
     * Shared through this public static field; it is null until the first onCreate.
     */
    public static SharedPreferences savedValues;
    /**
     * Fields copied into each stored message; a key the push lacks is stored as an empty string.
     */
    private static final String[] notify_keys = {"notify_title", "notify_msg", "notify_type", "notify_cmp", "notify_resid"};

    /*
     * Receives GCM's broadcasts and hands them on to the service
     */
    public static class PushReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Retargets the same intent, keeping its action and extras, so onStartCommand can
            // branch on the GCM action.
            intent.setClass(context, MessageReceivingService.class);
            context.startService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        savedValues = getSharedPreferences(getString(R.string.preferences), Context.MODE_PRIVATE);
        // An empty saved token means none was stored yet, so registration is asked for again on
        // each creation until one is saved.
        if (savedValues.getString(getString(R.string.token_id), "").equals("")) {
            //Ask GCM for a push token
            Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
            registrationIntent.setPackage("com.google.android.gsf");
            registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
            registrationIntent.putExtra("sender", getString(R.string.gcm_sender_id));
            startService(registrationIntent);
            Log.i("MessageService", "register");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
                String TokenID = intent.getStringExtra("registration_id");
                Log.i("MessageService token", "" + TokenID);
                // A reply without registration_id leaves any saved token unchanged.
                if (TokenID != null) {
                    savedValues.edit().putString(getString(R.string.token_id), TokenID).commit();
                }
            } else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
                handleMessage(intent.getExtras());
            }
        }
        // START_STICKY lets the system restart the service with a null intent, which is why the
        // intent is checked first.
        return START_STICKY;
    }

    private void handleMessage(Bundle extras) {
        SharedPreferences.Editor editor = savedValues.edit();

        //Store the message for the page's SetNotifyMsg
        int notify_total = savedValues.getInt("notify_total", 0) + 1;
        JSONObject json_obj = new JSONObject();
        try {
            for (String key : notify_keys) {
                json_obj.put(key, extras.getString(key, ""));
            }
        } catch (Throwable t) {
            Log.e("MessageService", "Could not store message: " + t);
        }
        // Keys count up from 1: with notify_total at 0 the first message becomes NotifyMsg_1 and
        // the next NotifyMsg_2.
        editor.putString("NotifyMsg_" + notify_total, json_obj.toString());
        editor.putInt("notify_total", notify_total);

        //The intent that shows the message in MainActivity
        Intent notifyIntent = new Intent(this, MainActivity.class);
        notifyIntent.putExtra("pageControl", "ShowNotify");
        // The numeric fields travel as ints, converted by toInt, so "48" becomes 48 and a missing
        // value becomes 0.
        notifyIntent.putExtra("notify_type", toInt(extras.getString("notify_type")));
        notifyIntent.putExtra("notify_cmp", toInt(extras.getString("notify_cmp")));
        notifyIntent.putExtra("notify_resid", toInt(extras.getString("notify_resid")));
        notifyIntent.putExtra("notify_title", extras.getString("notify_title", ""));
        notifyIntent.putExtra("notify_msg", extras.getString("notify_msg", ""));

        if (MainActivity.inBackground) {
            String numOfMissedMessages = getString(R.string.num_of_missed_messages);
            String linesOfMessageCount = getString(R.string.lines_of_message_count);
            int message_total = savedValues.getInt(numOfMissedMessages, 0) + 1;
            int linesOfMessages = savedValues.getInt(linesOfMessageCount, 0);
            // Every extra becomes a line, continuing the count: with 3 lines saved and 5 extras
            // this writes MessageLine3 to MessageLine7 and saves 8.
            for (String key : extras.keySet()) {
                editor.putString("MessageLine" + linesOfMessages, key + "=" + extras.get(key));
                linesOfMessages++;
            }
            editor.putInt(numOfMissedMessages, message_total);
            editor.putInt(linesOfMessageCount, linesOfMessages);
            editor.commit();
            ShortcutBadger.applyCount(this, message_total);

            // With request code 0 and FLAG_UPDATE_CURRENT, the pending intent's extras are
            // replaced by the newest message.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(extras.getString("notify_title", ""))
                    .setContentText(extras.getString("notify_msg", ""))
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .build();
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // A fixed id, so each new notification replaces the previous one.
            notificationManager.notify(R.string.notification_number, notification);
        } else {
            // Both branches must commit, since the editor also holds the NotifyMsg entry.
            editor.commit();
            //The open MainActivity shows it in onNewIntent and onResume
            notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(notifyIntent);
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well as for non-numeric text, so
     * both give 0.
     */
    private static int toInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
