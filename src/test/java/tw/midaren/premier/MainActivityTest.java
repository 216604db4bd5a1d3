package tw.midaren.premier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = App.PageShadow.class)
public class MainActivityTest {
    private static final String HOME = "https://clinic-app.example/dentalmobile/home.php?app_no=48&cmp_no=";
    private static final String SHOWN = "javascript:ShowNotifyFromActivity('Hi \\u0027you\\u0027','See you',2,7,'ShowNotify',48)";

    @Before
    public void newProcess() {
        App.newProcess();
    }

    private static Intent notification(Intent intent) {
        return intent.putExtra("pageControl", "ShowNotify").putExtra("notify_type", 2).putExtra("notify_cmp", 48)
                .putExtra("notify_resid", 7).putExtra("notify_title", "Hi 'you'").putExtra("notify_msg", "See you");
    }

    @Test
    public void launchOpensTheStoredClinic() {
        App first = new App(App.launcher());
        assertEquals(HOME + "48", first.page().get(0));

        first.app().SetCMPNow(12);
        App next = new App(App.launcher());
        assertEquals(HOME + "12", next.page().get(0));
    }

    @Test
    public void pageFinishedSendsTokenMessagesClinicAndNotification() {
        App.prefs().edit().putString("token_id", "tok'1").putInt("notify_total", 2)
                .putString("NotifyMsg_1", "{\"notify_title\":\"a\"}").putString("NotifyMsg_2", "not json").commit();
        NotificationManager notificationManager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(R.string.notification_number, new Notification());
        App app = new App(notification(App.launcher()));
        app.page().clear();

        app.pageFinished();
        assertEquals(Arrays.asList("javascript:SetEndPointTokenFromActivity('tok\\u00271')",
                "javascript:SetNotifyMsg([{\"notify_title\":\"a\"}])",
                "javascript:SetClinicNoFromActivity(9999)",
                "javascript:SetSystemTypeFromActivity(1)",
                SHOWN), app.page());
        assertEquals(0, shadowOf(notificationManager).size());
    }

    @Test
    public void loadErrorShowsNetworkFailedAndKeepsThePageHidden() {
        App app = new App(App.launcher());
        WebViewClient client = shadowOf(app.webView).getWebViewClient();
        client.onReceivedError(app.webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", app.webView.getUrl());
        app.pageFinished();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        TextView loading_txt = (TextView) app.activity.findViewById(R.id.textView1);
        assertEquals(app.activity.getString(R.string.network_failed), loading_txt.getText().toString());
        assertEquals(0f, app.webView.getAlpha(), 0f);
        assertNull(app.lastScript("SetEndPointTokenFromActivity"));
    }

    @Test
    public void telLinksGoToTheDialerOtherLinksLeaveAndClinicLinksStay() {
        App app = new App(App.launcher());
        WebViewClient client = shadowOf(app.webView).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(app.webView, "tel:0223456789"));
        Intent dial = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0223456789", dial.getDataString());
        assertFalse(client.shouldOverrideUrlLoading(app.webView, "https://clinic-app.example/dentalmobile/news.php"));

        assertTrue(client.shouldOverrideUrlLoading(app.webView, "https://other.example/"));
        Intent browser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://other.example/", browser.getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(app.webView, "mailto:desk@clinic-app.example"));
        assertFalse(app.activity.isFinishing());
    }

    @Test
    public void bridgesOpenWindowsToastAndToggleLoading() throws InterruptedException {
        App app = new App(App.launcher());
        MainActivity.WebViewJavaScriptInterface bridge = app.app();

        bridge.OpenWindow("https://maps.example/clinic");
        Intent view = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://maps.example/clinic", view.getDataString());

        bridge.makeToast("Saved", false);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        ((MainActivity.JsInteration) shadowOf(app.webView).getJavascriptInterface("control")).toastMessage("Booked");
        assertEquals("Booked", ShadowToast.getTextOfLatestToast());

        // Pages call the bridges on their own thread: the views change on the main thread
        Thread bridgeThread = new Thread(bridge::hideLoading);
        bridgeThread.start();
        bridgeThread.join();
        assertEquals(View.VISIBLE, app.activity.findViewById(R.id.progressBar1).getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, app.activity.findViewById(R.id.progressBar1).getVisibility());
        assertEquals(View.INVISIBLE, app.activity.findViewById(R.id.textView1).getVisibility());

        View my_loading_block = app.activity.findViewById(R.id.my_loading_block);
        bridge.ShowAPPLoading();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, my_loading_block.getVisibility());
        bridge.HideAPPLoading();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, my_loading_block.getVisibility());
    }

    @Test
    public void backKeyGoesBackThenAsksTwiceToExit() {
        App app = new App(App.launcher());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        KeyEvent volumeUp = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        assertFalse(app.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volumeUp));
        assertFalse(app.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volumeUp));
        assertFalse(app.activity.isFinishing());
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(app.webView).setCanGoBack(true);

        app.app().SetPageLevel(1);
        app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(app.webView).getGoBackInvocations());

        app.app().SetPageLevel(0);
        app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(app.activity.getString(R.string.exit_msg), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(app.activity.isFinishing());
        app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(app.activity.isFinishing());
        assertEquals(1, shadowOf(app.webView).getGoBackInvocations());
    }

    @Test
    public void optionsMenuHandlesSettings() {
        App app = new App(App.launcher());
        Menu menu = new RoboMenu(app.activity);
        assertTrue(app.activity.onCreateOptionsMenu(menu));

        MenuItem settings = menu.findItem(R.id.action_settings);
        assertEquals("Settings", settings.getTitle().toString());
        assertTrue(app.activity.onOptionsItemSelected(settings));
    }

    @Test
    public void resumeSendsMessagesAndShowsANewNotificationOnce() {
        App app = new App(App.launcher());
        app.controller.pause().stop();
        App.prefs().edit().putInt("notify_total", 1).putString("NotifyMsg_1", "{\"notify_title\":\"a\"}")
                .putInt("num_of_missed_messages", 1).putInt("lines_of_message_count", 1)
                .putString("MessageLine0", "notify_title=a").commit();
        app.page().clear();

        app.controller.newIntent(notification(new Intent(app.activity, MainActivity.class))).restart().resume();
        assertEquals(Arrays.asList("javascript:SetNotifyMsg([{\"notify_title\":\"a\"}])",
                "javascript:SetDataReload()", SHOWN), app.page());
        assertEquals(0, App.prefs().getInt("num_of_missed_messages", -1));

        app.page().clear();
        app.controller.pause().resume();
        assertNull(app.lastScript("ShowNotifyFromActivity"));
    }
}
