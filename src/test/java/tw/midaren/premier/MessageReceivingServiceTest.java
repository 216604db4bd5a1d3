package tw.midaren.premier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = App.PageShadow.class)
public class MessageReceivingServiceTest {
    private ShadowApplication application;
    private NotificationManager notificationManager;

    @Before
    public void newProcess() {
        App.newProcess();
        application = shadowOf(RuntimeEnvironment.getApplication());
        notificationManager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static String stored(String title, String msg) {
        return "{\"notify_title\":\"" + title + "\",\"notify_msg\":\"" + msg
                + "\",\"notify_type\":\"2\",\"notify_cmp\":\"48\",\"notify_resid\":\"7\"}";
    }

    @Test
    public void registrationStoresTheTokenForThePage() {
        App app = new App(App.launcher());
        Intent register = application.getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
        assertEquals("com.google.android.gsf", register.getPackage());
        assertEquals(app.activity.getString(R.string.gcm_sender_id), register.getStringExtra("sender"));
        assertNotNull(register.getParcelableExtra("app"));

        App.gcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory("tw.midaren.premier")
                .putExtra("registration_id", "token-1"));
        app.pageFinished();
        assertEquals("javascript:SetEndPointTokenFromActivity('token\\u002d1')", app.lastScript("SetEndPointTokenFromActivity"));

        application.clearStartedServices();
        new App(App.launcher());
        assertNull(application.getNextStartedService());
    }

    @Test
    public void backgroundMessageIsStoredCountedNotifiedAndShownWhenOpened() {
        App app = new App(App.launcher());
        app.controller.pause().stop();
        App.gcm(App.message("Reminder", "At 3 o'clock"));

        assertEquals(stored("Reminder", "At 3 o'clock"), App.prefs().getString("NotifyMsg_1", ""));
        assertEquals(1, App.prefs().getInt("num_of_missed_messages", 0));
        Notification notification = shadowOf(notificationManager).getNotification(R.string.notification_number);
        assertEquals("Reminder", shadowOf(notification).getContentTitle());
        assertEquals("At 3 o'clock", shadowOf(notification).getContentText());

        app.page().clear();
        app.controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent()).restart().resume();
        assertEquals("javascript:ShowNotifyFromActivity('Reminder','At 3 o\\u0027clock',2,7,'ShowNotify',48)",
                app.lastScript("ShowNotifyFromActivity"));
    }

    @Test
    public void foregroundMessageReachesTheOpenPage() {
        App app = new App(App.launcher());
        App.gcm(App.message("Now", "Come in"));

        assertEquals(0, shadowOf(notificationManager).size());
        app.controller.pause().newIntent(application.getNextStartedActivity()).resume();
        assertEquals("javascript:ShowNotifyFromActivity('Now','Come in',2,7,'ShowNotify',48)",
                app.lastScript("ShowNotifyFromActivity"));
    }

    @Test
    public void twoMessagesReachThePageNewestFirst() {
        App app = new App(App.launcher());
        App.gcm(App.message("First", "One"));
        App.gcm(App.message("Second", "Two"));

        app.pageFinished();
        assertEquals("javascript:SetNotifyMsg([" + stored("Second", "Two") + ", " + stored("First", "One") + "])",
                app.lastScript("SetNotifyMsg"));
    }
}
