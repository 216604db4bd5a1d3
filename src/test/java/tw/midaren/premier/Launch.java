/*
 * Launches MainActivity from the launcher intent under Robolectric and prints the first URL the
 * WebView loaded and the loading label's text, asserting nothing.
 */
package tw.midaren.premier;

import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/* Starts the app from the launcher under Robolectric (mvn -q test -Dtest=Launch) */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        App app = new App(App.launcher());
        TextView loading_txt = (TextView) app.activity.findViewById(R.id.textView1);
        System.out.println("WebView opened: " + shadowOf(app.webView).getLastLoadedUrl());
        System.out.println("On screen: " + loading_txt.getText());
    }
}
