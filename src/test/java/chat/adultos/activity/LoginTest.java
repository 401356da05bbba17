/*
 * Checks how CuentaActivity logs in and out against the canned backend. It covers opening with and
 * without a saved session, local checks of the input, how each STATUS value in the answer is
 * handled, connection errors, and where the back button leads on each screen. Tests write the
 * session keys as literal strings and read them back through SessionStore.
 */
package chat.adultos.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import chat.adultos.R;
import chat.adultos.fragment.EditProfileFragment;
import chat.adultos.fragment.LoginFragment;
import chat.adultos.fragment.ProfileFragment;
import chat.adultos.storage.PreferencesStore;
import chat.adultos.storage.SessionStore;

public class LoginTest extends BackendTest {

    @Test
    public void opensOnTheLoginFormWithoutASession() {
        // With nothing saved, the activity opens on the login form.
        start();
        assertTrue(screen() instanceof LoginFragment);
    }

    @Test
    public void logsInByItselfWithASavedSession() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // These literal keys must match the key_auth, key_my_nick and key_my_pass string values
        // that SessionStore reads, or no automatic login happens.
        new PreferencesStore().save(context, "key_auth", true);
        new PreferencesStore().save(context, "key_my_nick", "Ana");
        new PreferencesStore().save(context, "key_my_pass", "Secreto");
        answer("cuenta.php", PROFILE);
        // No login call is made here. The saved session alone starts the request once the activity
        // is set up.
        start();
        await(() -> screen() instanceof ProfileFragment);
        String form = request("cuenta.php");
        // The session was saved as "Ana" and "Secreto", but the form sends both in lower case,
        // under the names nombre and clave.
        assertTrue(form, form.contains("nombre=ana") && form.contains("clave=secreto"));
    }

    @Test
    public void theLoginFormShowsTheProfileAndSavesTheSession() throws InterruptedException {
        answer("cuenta.php", PROFILE);
        // Drives the real login form by its views instead of calling login() directly.
        View form = start().findViewById(R.id.fragment_content);
        ((EditText) form.findViewById(R.id.login_nick)).setText("Ana");
        ((EditText) form.findViewById(R.id.login_password)).setText("secreto");
        form.findViewById(R.id.login_button).performClick();
        await(() -> screen() instanceof ProfileFragment);
        View profile = screen().getView();
        assertEquals("ana", ((TextView) profile.findViewById(R.id.profile_nick)).getText().toString());
        // The details text is matched only in part, on the label and value that the
        // profile_details string builds from CIUDAD.
        assertTrue(((TextView) profile.findViewById(R.id.profile_details)).getText().toString().contains("Ciudad: Talca"));
        SessionStore session = new SessionStore(activity);
        // The session keeps the nick as typed, "Ana", while the shown profile uses the backend's
        // "ana".
        assertTrue(session.isLoggedIn());
        assertEquals("Ana", session.getNick());
        assertEquals("secreto", session.getPassword());
    }

    @Test
    public void anEmptyNickOrPasswordAsksForValidData() {
        // An empty nick and an empty password each get the same local message.
        start().login("", "secreto");
        assertEquals("Por favor, ingresa datos válidos.", dialog());
        activity.login("ana", "");
        assertEquals("Por favor, ingresa datos válidos.", dialog());
        // Neither attempt reaches the backend.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void status2ShowsTheProfileAndTheMessage() throws InterruptedException {
        // Only the status and message are swapped. The profile fields stay, so the profile screen
        // still opens.
        answer("cuenta.php", PROFILE.replace("\"STATUS\":5,\"MENSAJE\":\"OK\"", "\"STATUS\":2,\"MENSAJE\":\"Aviso\""));
        start().login("ana", "secreto");
        await(() -> screen() instanceof ProfileFragment);
        assertEquals("Aviso", dialog());
    }

    @Test
    public void status1Or6ShowsTheServersMessage() throws InterruptedException {
        start();
        // Each status gets its own answer and attempt. The wait compares against the exact
        // message, so a dialog left over from the first attempt cannot end the second wait.
        for (int status : new int[] {1, 6}) {
            answer("cuenta.php", "{\"STATUS\":" + status + ",\"MENSAJE\":\"Mensaje " + status + "\"}");
            activity.login("ana", "mala");
            await(() -> ("Mensaje " + status).equals(dialog()));
        }
        // After both messages the login form is still the screen.
        assertTrue(screen() instanceof LoginFragment);
    }

    @Test
    public void status3EndsTheSessionThroughItsDialog() throws InterruptedException {
        // Only the logged-in flag is saved. The nick and password read as "", yet a login request
        // is still sent and its answer shows the dialog.
        new PreferencesStore().save(RuntimeEnvironment.getApplication(), "key_auth", true);
        answer("cuenta.php", "{\"STATUS\":3,\"MENSAJE\":\"Cuenta suspendida\"}");
        start();
        await(() -> "Cuenta suspendida".equals(dialog()));
        // The positive button of the suspension dialog ends the session.
        press(DialogInterface.BUTTON_POSITIVE);
        assertLoggedOut();
        // Logging out also clears the saved flag, so the next start would open on the form.
        assertFalse(new SessionStore(activity).isLoggedIn());
    }

    @Test
    public void aBodyThatIsNotJsonOrNoAnswerIsAConnectionError() throws InterruptedException {
        // A body that cannot be parsed shows a toast that starts with "Error de Conexion: " and
        // goes on with more text.
        answer("cuenta.php", "<html>");
        start().login("ana", "secreto");
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error de Conexion: "));
        // With no answers left, the dispatcher answers 404, and the toast is then exactly "Error
        // de Conexion", with nothing added.
        answers.clear();
        activity.login("ana", "secreto");
        await(() -> "Error de Conexion".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(screen() instanceof LoginFragment);
    }

    @Test
    public void logOutFromTheMenuEndsWithTheLogoutResult() throws InterruptedException {
        loggedIn();
        // Entry 3, the fourth row of the account menu, logs out.
        menu(3);
        assertLoggedOut();
    }

    private void assertLoggedOut() {
        // The activity ends itself and sets chat_profile_logout to true in its result for the
        // caller.
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("chat_profile_logout", false));
    }

    @Test
    public void backStepsBackToTheProfileOrCloses() throws InterruptedException {
        loggedIn();
        // Entry 0, the first row of the menu, opens the edit form. Back from there asks first
        // whether unsaved changes should be kept.
        menu(0);
        activity.onBackPressed();
        assertEquals("Si editaste tu perfil debes guardar los cambios!", dialog());
        // The negative button leaves the form without saving and goes back to the profile.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(screen() instanceof ProfileFragment);
        // The photo and security screens go straight back to the profile with no question. The
        // looper is idled after each step because fragment changes are posted.
        for (Runnable show : new Runnable[] {activity::showPhotoFragment, activity::showSecurityFragment}) {
            show.run();
            shadowOf(activity.getMainLooper()).idle();
            activity.onBackPressed();
            shadowOf(activity.getMainLooper()).idle();
            assertTrue(screen() instanceof ProfileFragment);
        }
        // Back on the profile screen closes the activity, and the result has no logout extra.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertFalse(result.hasExtra("chat_profile_logout"));
    }

    @Test
    public void backOnTheLoginFormCloses() {
        // With no session the login form is the first screen, so back closes the activity at once.
        start().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anIncompleteProfileMustBeSavedBeforeLeaving() throws InterruptedException {
        // STATUS 4 marks an account without a complete profile. A welcome dialog comes before the
        // edit form.
        answer("cuenta.php", "{\"STATUS\":4,\"MENSAJE\":\"Nuevo\"}");
        start().login("nuevo", "secreto");
        await(() -> dialog() != null && dialog().startsWith("Bienvenido!"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen() instanceof EditProfileFragment);
        // Back on the form for a new profile shows a different message from the edit case and
        // keeps the activity open.
        activity.onBackPressed();
        assertEquals("Completa tu perfil y guarda los cambios!", dialog());
        assertFalse(activity.isFinishing());
    }
}
