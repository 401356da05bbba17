/*
 * Startup harness, not a check. It routes the JVM's plain-HTTP traffic through a local proxy port,
 * starts CuentaActivity under Robolectric, and prints the text of every visible view, followed by
 * any dialog that is showing.
 */
package chat.adultos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import chat.adultos.activity.CuentaActivity;

/**
 * The host's part for README's start, not a test: creates and resumes CuentaActivity under Robolectric with the
 * JVM's HTTP proxy set to the backend stand-in on 127.0.0.1 (port from -Dbackend.port), then prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        // The proxy is set before the activity starts, so its first request already goes through
        // the default Java proxy settings to the local port. The port defaults to 8080.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", System.getProperty("backend.port", "8080"));
        CuentaActivity activity = Robolectric.buildActivity(CuentaActivity.class).setup().get();
        // Runs the tasks already posted to the main looper so the printed screen shows them. Work
        // still waiting on the network may not have arrived yet.
        shadowOf(Looper.getMainLooper()).idle();
        print(activity.getWindow().getDecorView());
        // Dialogs have their own window, so they are printed on their own after the activity's
        // view tree.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("-- dialog --");
            print(dialog.getWindow().getDecorView());
        }
    }

    private static void print(View view) {
        // An invisible or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and EditTexts are TextViews too, so they are printed as class, text and any hint
        // in brackets, and nothing below them is visited.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String hint = text.getHint() != null ? " [" + text.getHint() + "]" : "";
            System.out.println(view.getClass().getSimpleName() + ": " + text.getText() + hint);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
