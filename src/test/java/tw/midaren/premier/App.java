package tw.midaren.premier;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/*
 * Runs the app as Android joins it: MainActivity from an intent, then the service that it starts.
 * The clinic's page and GCM are not here: tests play their part through the WebView client,
 * the JavaScript bridges and GCM's broadcasts.
 */
public class App {
    /* Records every URL and script that the app hands to the page */
    @Implements(WebView.class)
    public static class PageShadow extends ShadowWebView {
        final List<String> loaded = new ArrayList<String>();

        @Implementation
        protected void loadUrl(String url) {
            loaded.add(url);
            super.loadUrl(url);
        }
    }

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView webView;

    App(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = (WebView) activity.findViewById(R.id.webview);
        runService(shadowOf(activity).getNextStartedService());
    }

    /* A new process: no service has run and no activity is shown yet */
    static void newProcess() {
        MessageReceivingService.savedValues = null;
        MainActivity.inBackground = true;
    }

    static Intent launcher() {
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("tw.midaren.premier");
    }

    static void runService(Intent intent) {
        Robolectric.buildService(MessageReceivingService.class, intent).create().startCommand(0, 1);
    }

    /* GCM's part: sends the broadcast and runs the service that the receiver starts */
    static void gcm(Intent intent) {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).clearStartedServices();
        application.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        runService(shadowOf(application).getNextStartedService());
    }

    static Intent message(String title, String msg) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("tw.midaren.premier")
                .putExtra("notify_title", title).putExtra("notify_msg", msg)
                .putExtra("notify_type", "2").putExtra("notify_cmp", "48").putExtra("notify_resid", "7");
    }

    static SharedPreferences prefs() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getSharedPreferences(context.getString(R.string.preferences), Context.MODE_PRIVATE);
    }

    List<String> page() {
        return ((PageShadow) Shadow.extract(webView)).loaded;
    }

    String lastScript(String function) {
        String found = null;
        for (String url : page()) {
            if (url.startsWith("javascript:" + function + "(")) {
                found = url;
            }
        }
        return found;
    }

    void pageFinished() {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
    }

    MainActivity.WebViewJavaScriptInterface app() {
        return (MainActivity.WebViewJavaScriptInterface) shadowOf(webView).getJavascriptInterface("app");
    }
}
