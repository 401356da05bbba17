/*
 * Base for Robolectric activity tests against a MockWebServer backend. Before each test it starts
 * the server and points the JVM's HTTP proxy at it, so the activity's requests reach it without
 * changes. Tests register canned JSON answers by the last path segment, start CuentaActivity,
 * drive it through dialogs and the menu, and pump the main looper while waiting. request() takes
 * recorded requests in order, so each request can be read only once.
 */
package chat.adultos.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import chat.adultos.R;
import chat.adultos.fragment.ProfileFragment;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Starts CuentaActivity as the manifest does, against a test backend that the JVM's proxy settings reach. */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {

    /**
     * Login answer with STATUS 5 and every profile field filled for the nick ana. Tests change its
     * first two fields to try other statuses.
     */
    static final String PROFILE = "{\"STATUS\":5,\"MENSAJE\":\"OK\",\"NICK\":\"ana\",\"PAIS\":\"Chile\",\"CIUDAD\":\"Talca\","
            + "\"SEXO\":\"Mujer\",\"EDAD\":\"30\",\"FOTO\":\"\",\"ESTADO\":\"Soltera\",\"FRASE\":\"Hola\","
            + "\"EMOTICON\":\"feliz\",\"CONDICION\":\"usuario\"}";
    static final String DONE = "{\"STATUS\":1,\"MENSAJE\":\"OK\"}";
    static final String REFUSED = "{\"STATUS\":0,\"MENSAJE\":\"No\"}";

    final MockWebServer server = new MockWebServer();
    final Map<String, MockResponse> answers = new HashMap<>();
    CuentaActivity activity;

    @Before
    public void startBackend() throws IOException {
        // The dispatcher runs on the server's thread for each request. It looks up the answer
        // registered for that address, and any address without one gets a 404.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                MockResponse answer = answers.get(address(request));
                return answer != null ? answer : new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        // The proxy properties are set only after start(), once the port is known.
        System.setProperty("http.proxyHost", server.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void stopBackend() throws IOException {
        // The properties are cleared so the next test does not send requests to this server's
        // closed port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.shutdown();
    }

    static String address(RecordedRequest request) {
        // Through a proxy, the request line holds the full target. Splitting on spaces takes the
        // target, and the part after its last slash is the key, so "POST /app/cuenta.php HTTP/1.1"
        // gives "cuenta.php". A query string would stay attached to the key.
        String target = request.getRequestLine().split(" ")[1];
        return target.substring(target.lastIndexOf('/') + 1);
    }

    void answer(String address, String json) {
        // A later call for the same address replaces the earlier answer, and every request to that
        // address gets the same answer.
        answers.put(address, new MockResponse().setBody(json));
    }

    CuentaActivity start() {
        // setup() takes the activity through create, start and resume, as a launch from the
        // manifest would.
        activity = Robolectric.buildActivity(CuentaActivity.class).setup().get();
        return activity;
    }

    /** Logs in as ana and waits for the profile screen. */
    CuentaActivity loggedIn() throws InterruptedException {
        // The profile answer is registered before start() so the login request finds it.
        answer("cuenta.php", PROFILE);
        start().login("ana", "secreto");
        await(() -> screen() instanceof ProfileFragment);
        // Takes the login request out of the server's queue so that later request() calls start
        // with the requests that follow it.
        request("cuenta.php");
        return activity;
    }

    Fragment screen() {
        // The screen is the fragment currently placed in fragment_content.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    /** The message of the dialog on screen, or null. */
    static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog that is still showing counts. Its message comes from the standard
        // android.R.id.message view.
        TextView message = dialog != null && dialog.isShowing() ? dialog.findViewById(android.R.id.message) : null;
        return message != null ? message.getText().toString() : null;
    }

    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // The button's handler may post work to the main looper. Idling runs it before the test
        // goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the account menu from the toolbar and picks an entry. */
    void menu(int entry) {
        // The menu item opens a list dialog. The entry is clicked by its position in that list, so
        // 0 is the first entry.
        shadowOf(activity).clickMenuItem(R.id.action_menu);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, entry, entry);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Network answers come back on other threads and are posted to the main looper. Each pass
        // runs those tasks and checks again, every 10 ms for up to 5 seconds.
        long end = System.currentTimeMillis() + 5000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        // After the time runs out the condition is checked once more, and a failed check is
        // reported as "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The next request to the given address, its body read as text. */
    String request(String address) throws InterruptedException {
        // Each wait lasts up to 5 seconds. Requests to other addresses are taken off the queue and
        // dropped on the way.
        for (RecordedRequest request; (request = server.takeRequest(5, TimeUnit.SECONDS)) != null; ) {
            if (address(request).equals(address)) {
                return request.getBody().readUtf8();
            }
        }
        throw new AssertionError("no request to " + address);
    }
}
