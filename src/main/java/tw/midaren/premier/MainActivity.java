/*
 * Hosts one full-screen WebView that loads a remote home page and bridges it with native Android.
 * onCreate starts MessageReceivingService, keeps any notification extras from the launching intent
 * in static fields, sets up the WebView, registers the "app" and "control" JavaScript objects, and
 * loads the home URL for the stored clinic number. Each successful page finish fades the page in
 * and pushes the token, stored notifications, clinic number and system type into the page through
 * javascript: URLs. onResume resends the notifications and shows any notification carried by an
 * intent that onNewIntent stored. The back key uses the page_level the page reports, plus a
 * press-twice-to-exit rule.
 */
package tw.midaren.premier;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Fallback for "cmp_now" when the clinic_now preferences hold no value, both in onCreate and
     * in myWebClient.
     */
    public int initial_cmp = 48;
    public WebView web_view;
    private ProgressDialog progressBar;
    /**
     * Set false in onResume and true in onStop; public and static, so it can be read without an
     * activity instance.
     */
    public static Boolean inBackground=true;
    /**
     * Written by the page through SetPageLevel and reset to 0 in onCreate; when it is 0, the back
     * key asks to exit instead of going back in web history.
     */
    public static int page_level = 0;
    public static int exit_click = 0;
    private ProgressBar spinbar,my_loading_bar;
    private RelativeLayout my_loading_block;
    private TextView loading_text;
    private TextView loading_txt;
    /**
     * Set only in onReceivedError and never cleared here, so after one load error every later
     * onPageFinished skips the fade-in and the data push.
     */
    public Boolean LoadingError = false;
    private ArrayList<String> loadHistoryUrls;
    private SharedPreferences savedValues,cmpValue;
    private String numOfMissedMessages;
    /**
     * True after onResume has shown a notification from the intent; while set, the back key always
     * goes back in web history whatever page_level says.
     */
    private Boolean ActionFromNotify = false;
    /**
     * Press-twice-to-exit flag: the first back press sets it and a delayed task clears it 3000 ms
     * later.
     */
    private Boolean exit = false;
    /**
     * Built with the activity on the main thread, so runnables posted to it can touch views;
     * JavaScript bridge calls arrive on a WebView thread and go through it.
     */
    final Handler myHandler = new Handler();
    /**
     * These statics hold the notification extras captured in onCreate until the first page finish
     * can pass them to the page.
     */
    public static String show_pageControl = "";
    public static int show_notify_type = 0;
    public static int show_notify_cmp = 0;
    public static String show_notify_title = "";
    public static String show_notify_msg = "";
    public static int show_notify_resid = 0;
    /**
     * Set in onCreate when the launching intent has "pageControl"; cleared after the first
     * successful page finish so later loads don't show the notification again.
     */
    public Boolean NeedtoShowNotify = false;
    View rootview;


    /**
     * Name of the SharedPreferences file that holds "cmp_now".
     */
    public static final String clinic_now = "clinic_now";

    public MainActivity() {
        loadHistoryUrls = new ArrayList<String>();
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJs(String value) {
        // Null returns null, which string concatenation then writes into the script as the text
        // null between the quotes.
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Only ASCII letters, digits and spaces pass unchanged, so quotes, backslashes and
            // line breaks can never end the single-quoted literal.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ' ') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs on every creation; if the service is already running, startService only delivers
        // another start request.
        Intent notifyIntent = new Intent(this,MessageReceivingService.class);
        startService(notifyIntent);
        super.onCreate(savedInstanceState);
        numOfMissedMessages = getString(R.string.num_of_missed_messages);
        // requestFeature must come before setContentView, or the framework throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        Log.i("Do Create","Do Create");

        // The page isn't loaded yet, so the extras are kept in statics and shown from
        // onPageFinished.
        if(getIntent().hasExtra("pageControl")){
            NeedtoShowNotify = true;
            show_pageControl = getIntent().getExtras().getString("pageControl");
            show_notify_type = getIntent().getExtras().getInt("notify_type", 0);
            show_notify_cmp = getIntent().getExtras().getInt("notify_cmp", 0);
            show_notify_title = getIntent().getExtras().getString("notify_title", "");
            show_notify_msg = getIntent().getExtras().getString("notify_msg", "");
            show_notify_resid = getIntent().getExtras().getInt("notify_resid", 0);
            Log.i("NeedtoShowNotify", "Yes");
            Log.i("MainPageControlCreate", show_pageControl);

        }

        setContentView(R.layout.activity_main);
        page_level=0;
        exit_click=0;
        web_view = (WebView) findViewById(R.id.webview);
        spinbar = (ProgressBar) findViewById(R.id.progressBar1);
        my_loading_block = (RelativeLayout) findViewById(R.id.my_loading_block);
        loading_txt = (TextView) findViewById(R.id.textView1);

        AlphaAnimation inAnimation = new AlphaAnimation(0f, 1f);
        inAnimation.setDuration(1000);
        AlphaAnimation outAnimation = new AlphaAnimation(1f, 0f);
        outAnimation.setDuration(1);
        Log.i("MainActivity", "onCreate");
        // The page starts fully transparent; onPageFinished fades it to opaque over 1500 ms while
        // the spinner and text fade out over 1000 ms.
        web_view.setAlpha(0.0f);
        // Hidden until the page calls ShowAPPLoading.
        my_loading_block.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        web_view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean result = false;

                // Non-web links are handed to the dialer (tel:) or to the app that opens them
                if (!url.startsWith("http:") && !url.startsWith("https:")) {
                    // tel: links only open the dialer and place no call; other schemes use
                    // ACTION_VIEW. If no app handles the link, it is logged and still treated as
                    // handled, so the WebView never tries to load it.
                    Intent intent = new Intent(url.startsWith("tel:") ? Intent.ACTION_DIAL : Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.e("NoAppForLink", url);
                    }
                    result = true;
                } else if (!"clinic-app.example".equals(Uri.parse(url).getHost())) {
                    // Other web sites open in the browser, away from the bridges
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    result = true;
                }

                // false lets the WebView load http(s) URLs on its own host in place; the host must
                // match exactly, so subdomains go to the browser.
                return result;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                Log.i("PageStart", "start");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Skipped after a load error, so the network-failed text stays on screen.
                if(!LoadingError){
                    Log.i("PageFinish", "finish");

                    //Hide Loading Screen and show web page
                    spinbar.animate().alpha(0.0f).setDuration(1000);
                    loading_txt.animate().alpha(0.0f).setDuration(1000);
                    view.animate().alpha(1.0f).setDuration(1500);

                    //Send the push token to the page
                    String preferences = getString(R.string.preferences);
                    SharedPreferences prefs = getSharedPreferences(preferences, Context.MODE_PRIVATE);
                    String TokenID = prefs.getString(getString(R.string.token_id), "");
                    Log.i("MainToken p", TokenID);
                    // The token comes from the preferences file named by R.string.preferences and
                    // is empty when none is stored; the page must define
                    // SetEndPointTokenFromActivity for this call to do anything.
                    view.loadUrl("javascript:SetEndPointTokenFromActivity('"+escapeJs(TokenID)+"')");

                    // Order of the pushes: notifications, clinic number, system type, then the
                    // optional notification display.
                    SetNotifyDataToWeb();
                    SetClinicNoToWeb();
                    SetSystemTypeToWeb();
                    if(NeedtoShowNotify==true){
                        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        // Removes the status-bar notification that uses id
                        // R.string.notification_number.
                        notificationManager.cancel(R.string.notification_number);
                        Log.i("ShowNotifyonCreate","yes");
                        if(show_pageControl.equals("ShowNotify")){

                            // String arguments are escaped and quoted, numeric ones are written
                            // bare, for example
                            // ShowNotifyFromActivity('t','m',2,5,'ShowNotify',48).
                            view.loadUrl("javascript:ShowNotifyFromActivity('" + escapeJs(show_notify_title) + "','" + escapeJs(show_notify_msg) + "'," + show_notify_type + "," + show_notify_resid + ",'" + escapeJs(show_pageControl) + "'," + show_notify_cmp +")");
                            Log.i("ShowonCreate","yes");
                        }
                        NeedtoShowNotify = false;
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Replaces the loading text with an 18sp failure message; the web view stays
                // transparent because the fade-in never runs.
                LoadingError=true;
                loading_txt.setTextSize(18.0f);
                loading_txt.setText(getString(R.string.network_failed));
            }
        });
        WebSettings webSettings = web_view.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        // 1024 * 1024 * 100 = 104,857,600 bytes of app cache, kept in the app's private "cache"
        // directory.
        webSettings.setAppCacheMaxSize(1024 * 1024 * 100);
        web_view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        String appCachePath = getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
        webSettings.setAppCachePath(appCachePath);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        web_view.setWebChromeClient(new WebChromeClient());


        // Page scripts reach WebViewJavaScriptInterface as window.app and JsInteration as
        // window.control; only @JavascriptInterface methods are callable.
        web_view.addJavascriptInterface(new WebViewJavaScriptInterface(this), "app");
        web_view.addJavascriptInterface(new JsInteration(), "control");
        cmpValue = getSharedPreferences(clinic_now, 0);
        // Written by SetCMPNow, so a restart reopens the clinic the page last chose.
        int cmp_now = cmpValue.getInt("cmp_now", initial_cmp);
        Log.e("Get cmp now", "cmp_now: " + cmp_now);
        web_view.loadUrl("https://clinic-app.example/dentalmobile/home.php?app_no=48&cmp_no="+cmp_now);

    }




    /**
     * Exposed to the page as "control".
     */
    public  class JsInteration {
        @JavascriptInterface
        public void toastMessage(String message) {
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }

        @JavascriptInterface
        public void onSumResult(int result) {
            Log.i("Test", "onSumResult result=" + result);
        }

        @JavascriptInterface
        public void hideLoading() {
            // Bridge calls run off the main thread, so the view change is posted to myHandler.
            myHandler.post(new Runnable() {
                public void run() {
                    spinbar.setVisibility(ProgressBar.INVISIBLE);
                }
            });

        }

    }



    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event){
        // Cases: history plus notification flow goes back; history at page_level 0 uses
        // press-twice-to-exit; history at a deeper level goes back; no history uses
        // press-twice-to-exit; other keys get default handling. Every back press is consumed.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && web_view.canGoBack()) {
            if(ActionFromNotify) {
                web_view.goBack();
                Log.i("onKeyDown:", "1");
            }
            else if(page_level==0){
                if (exit) {
                    finish(); // finish activity
                } else {
                    Toast.makeText(this,getString(R.string.exit_msg), Toast.LENGTH_SHORT).show();
                    exit = true;
                    // A second back press within 3 * 1000 = 3000 ms finishes the activity; after
                    // that the flag resets and the toast shows again.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            exit = false;
                        }
                    }, 3 * 1000);
                }
                Log.i("onKeyDown:", "2");
                Log.i("page_level:",""+page_level);
            }else{
                        web_view.goBack();
                        Log.i("onKeyDown:", "2");
                        Log.i("page_level:",""+page_level);
                    }

        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (exit) {
                finish(); // finish activity
            } else {
                Toast.makeText(this, getString(R.string.exit_msg)
                        , Toast.LENGTH_SHORT).show();
                exit = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exit = false;
                    }
                }, 3 * 1000);
            }
            Log.i("onKeyDown:","3");
        } else {
            return super.onKeyDown(keyCode, event);
        }

        return true;

    }

    @Override
        public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        // The settings item is consumed without any action.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    public void onStop(){
        super.onStop();
        // Read elsewhere as "not in the foreground" until onResume sets it false again.
        inBackground = true;
    }

    public void onRestart() {
        super.onRestart();

    }

    public void SetClinicNoToWeb(){
       // Sends a fixed clinic number to the page, not the stored cmp_now.
       web_view.loadUrl("javascript:SetClinicNoFromActivity(9999)");

    }
    public void SetSystemTypeToWeb(){
        web_view.loadUrl("javascript:SetSystemTypeFromActivity(1)");

    }
    /**
     * Builds a JSON array from stored notifications and passes it to the page's SetNotifyMsg; does
     * nothing when the service has no preferences yet.
     */
    public void SetNotifyDataToWeb(){
        int message_total=0;
        savedValues = MessageReceivingService.savedValues;
        if(savedValues!=null) {
            message_total=savedValues.getInt(numOfMissedMessages, 0);
            int notify_total = savedValues.getInt("notify_total", 0);
            ArrayList<Object> Notifylist = new ArrayList<Object>();
            // Reads NotifyMsg_notify_total down to NotifyMsg_1; a count of 0 gives an empty array.
            for(int i=notify_total;i>0;i--){
                String Notify_Msg = savedValues.getString("NotifyMsg_"+i, "");
                Log.i("Resume:Notify_Msg:("+i+")",Notify_Msg);
                try {
                    JSONObject json_obj = new JSONObject(Notify_Msg);
                    Notifylist.add(json_obj);
                } catch (Throwable t) {
                    // Malformed or missing entries (the default "" fails to parse) are left out,
                    // so the array can hold fewer than notify_total items.
                    Log.e("My App", "Could not parse malformed JSON: " + Notify_Msg);
                }
            }
            // ArrayList.toString joins the JSONObject texts as [{...}, {...}], which is a valid
            // JavaScript array literal.
            web_view.loadUrl("javascript:SetNotifyMsg("+Notifylist+")");
        }


    }

    public void onResume(){
        super.onResume();
        Log.i("Do Resume","Do Resume");
        inBackground = false;

        savedValues = MessageReceivingService.savedValues;
        int i;
        ActionFromNotify = false;
        int message_total=0,notify_total;
        // Clears the launcher badge count on every resume.
        ShortcutBadger.applyCount(this, 0);
        if(savedValues!=null) {
            message_total=savedValues.getInt(numOfMissedMessages, 0);
            notify_total = savedValues.getInt("notify_total", 0);
            ArrayList<Object> Notifylist = new ArrayList<Object>();
            for(i=notify_total;i>0;i--){
                String Notify_Msg = savedValues.getString("NotifyMsg_"+i, "");
                Log.i("Resume:Notify_Msg:("+i+")",Notify_Msg);
                try {
                    JSONObject json_obj = new JSONObject(Notify_Msg);
                    Notifylist.add(json_obj);
                } catch (Throwable t) {
                    Log.e("My App", "Could not parse malformed JSON: " + Notify_Msg);
                }
            }
            web_view.loadUrl("javascript:SetNotifyMsg("+Notifylist+")");
            // After the list, the page is asked to reload its own data.
            web_view.loadUrl("javascript:SetDataReload()");
        }

        String preferences = getString(R.string.preferences);
        SharedPreferences prefs = getSharedPreferences(preferences, Context.MODE_PRIVATE);
        String TokenID = prefs.getString(getString(R.string.token_id), "");
        int cmp_no = getSharedPreferences(preferences, Context.MODE_PRIVATE).getInt("cmp_now", 1);
        // getIntent is the launching intent or the latest one stored by onNewIntent.
        if(getIntent().hasExtra("pageControl")){
            String pageControl = getIntent().getExtras().getString("pageControl");
            int notify_type = getIntent().getExtras().getInt("notify_type",0);
            int notify_cmp = getIntent().getExtras().getInt("notify_cmp", 0);
            String notify_title = getIntent().getExtras().getString("notify_title","");
            String notify_msg = getIntent().getExtras().getString("notify_msg","");
            int notify_resid = getIntent().getExtras().getInt("notify_resid",0);

            Log.i("MainPageControlResume", pageControl);
            if(pageControl.equals("ShowNotify")){
                ActionFromNotify = true;
                web_view.loadUrl("javascript:ShowNotifyFromActivity('"+escapeJs(notify_title)+"','"+escapeJs(notify_msg)+"',"+notify_type+","+notify_resid+",'"+escapeJs(pageControl)+"',"+notify_cmp+")");
                // Blanks "pageControl" on the same Intent object, so a later resume doesn't show
                // this notification again.
                getIntent().putExtra("pageControl","");
            }

        }

        for(i=0;i<message_total;i++){
            String newMessage = getMessage(message_total);
            if (newMessage != "") {
                Log.i("displaying message",newMessage);
            }
        }
    }

    /**
     * onResume follows, so replacing the intent lets it see the new notification extras.
     */
    public void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        Log.i("OnNewIntent:","OnNewIntent !");
        setIntent(intent);
    }

    /**
     * With missed messages, joins MessageLine0..n-1 into text, cancels the notification and
     * commits zeroed counters; otherwise lists the intent extras as key=value lines. A final
     * newline is always added.
     */
    private String getMessage(int message_total) {
        String message = "";
        String linesOfMessageCount = getString(R.string.lines_of_message_count);
        int linesOfMessages = savedValues.getInt(linesOfMessageCount, 0);
        if (message_total > 0) {
            String plurality = message_total > 1 ? "s" : "";
            Log.i("onResume", "missed " + message_total
                    + " message" + plurality);
            for (int i = 0; i < linesOfMessages; i++) {
                String line = savedValues.getString("MessageLine" +
                        i, "");
                message += line + "\n";
                Log.i("LineMsg:"+i,line);
            }
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(R.string.notification_number);
            SharedPreferences.Editor editor = savedValues.edit();
            editor.putInt(numOfMissedMessages, 0);
            editor.putInt(linesOfMessageCount, 0);
            editor.commit();
        } else {
            Log.i("onResume", "no missed messages");
            Intent intent = getIntent();
            if (intent != null) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    for (String key : extras.keySet()) {
                        // Bundle.getString gives null for non-string values, so those show as
                        // key=null.
                        message += key + "=" + extras.getString(key) + "\n";
                    }
                }
            }
        }
        message += "\n";
        return message;
    }

    /**
     * Exposed to the page as "app".
     */
    public class WebViewJavaScriptInterface{

        private Context context;

        /*
         * Context used to show toasts
         */
        public WebViewJavaScriptInterface(Context context){
            this.context = context;
        }

        /*
         * Called from JavaScript. @JavascriptInterface is
         * required from SDK version 17 on.
         */
        @JavascriptInterface
        public void OpenWindow(String action){
            // The page passes any URI string, which opens in whichever app handles ACTION_VIEW for
            // it.
            Intent optionIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
            web_view.getContext().startActivity(optionIntent);
        }
        /*
         * Called from JavaScript. @JavascriptInterface is
         * required from SDK version 17 on.
         */
        @JavascriptInterface
        public void makeToast(String message, boolean lengthLong){
            Toast.makeText(context, message, (lengthLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT)).show();
        }
        /*
         * Stores the currently selected clinic
         */
        @JavascriptInterface
        public void SetCMPNow(int cmp_now) {
            // commit writes synchronously; onCreate and myWebClient read the value when they build
            // the home URL.
            SharedPreferences.Editor clinic_editor = cmpValue.edit();
            clinic_editor.putInt("cmp_now", cmp_now);
            Log.e("Set cmp now", "cmp_now: " + cmp_now);
            clinic_editor.commit();

        }
        @JavascriptInterface
        public void hideLoading (){
            // Hides the spinner and loading text and moves focus to the page; runs on the main
            // thread through myHandler.
            myHandler.post(new Runnable() {
                public void run() {
                    spinbar.setVisibility(ProgressBar.INVISIBLE);
                    loading_txt.setVisibility(ProgressBar.INVISIBLE);
                    web_view.requestFocus(View.FOCUS_DOWN);
                    WebSettings webSettings = web_view.getSettings();
                    webSettings.setJavaScriptEnabled(true);
                    webSettings.setDomStorageEnabled(true);
                }
            });



        }

        @JavascriptInterface
        public void SetPageLevel(final int level ) {
            // Only an int is stored and no view is touched, so the value is set directly without
            // posting.
            page_level = level;
        }
        @JavascriptInterface
        public void ShowAPPLoading() {
            myHandler.post(new Runnable() {
                public void run() {
                    // Shows the loading overlay over the page; HideAPPLoading below sets it back
                    // to GONE.
                    my_loading_block.setVisibility(View.VISIBLE);
                }
            });

        }
        @JavascriptInterface
        public void HideAPPLoading() {
            myHandler.post(new Runnable() {
                public void run() {
                    my_loading_block.setVisibility(View.GONE);
                }
            });

        }

    }
    public class JavaScriptInterface {
        Context mContext;

        /* Instantiate the interface and set the context */
        JavaScriptInterface(Context c) {
            mContext = c;
        }

        /* Create a method to show a toast */
        public void showToast(String webMessage) {
            // The posted runnable does nothing; the toast is shown on the calling thread.
            myHandler.post(new Runnable() {
                public void run() {
                }
            });
            Toast.makeText(mContext, webMessage, Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * A WebViewClient that shows each page on top of the spinner setup and sends every link back
     * to the home URL.
     */
    public  class myWebClient extends WebViewClient{
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.i("PageStart", "start");
            spinbar = (ProgressBar) findViewById(R.id.progressBar1);
            spinbar.setVisibility(ProgressBar.GONE);
            super.onPageStarted(view, url, favicon);

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Re-reads cmp_now on each link, so the reload uses the clinic most recently saved by
            // SetCMPNow.
            cmpValue = getSharedPreferences(clinic_now, 0);
            int cmp_now = cmpValue.getInt("cmp_now", initial_cmp);
            view.loadUrl("https://clinic-app.example/dentalmobile/home.php?app_no=48&cmp_no=" + cmp_now);
            // true stops the original link from loading; only the home URL load goes ahead.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
           Log.i("PageFinish", "finish");

            spinbar = (ProgressBar) findViewById(R.id.progressBar1);

            spinbar.setVisibility(ProgressBar.INVISIBLE);

            super.onPageFinished(view, url);
        }
    }

    /**
     * Plays the platform fade_in animation on the given view.
     */
    private void animate(WebView view){
        Animation in = AnimationUtils.loadAnimation(getBaseContext(), android.R.anim.fade_in);
        view.startAnimation(in);
    }
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService( Context.CONNECTIVITY_SERVICE );
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // true only when an active network exists and reports connected; no active network gives
        // false.
        return networkInfo != null && networkInfo.isConnected();
    }

}
