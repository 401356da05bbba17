package chat.adultos.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

import chat.adultos.R;
import chat.adultos.fragment.ProfileFragment;
import chat.adultos.storage.SessionStore;

public class SecurityTest extends BackendTest {

    @Test
    public void aNewPasswordEndsTheSession() throws InterruptedException {
        loggedIn();
        menu(2);
        View form = screen().getView();
        ((EditText) form.findViewById(R.id.security_pass1)).setText("nuevaclave");
        ((EditText) form.findViewById(R.id.security_pass2)).setText("nuevaclave");
        answer("change_pass.php", DONE);
        form.findViewById(R.id.security_change).performClick();
        await(() -> dialog() != null && dialog().startsWith("Has cambiado tu contraseña"));
        String sent = request("change_pass.php");
        assertTrue(sent, sent.contains("clave=secreto") && sent.contains("pass1=nuevaclave") && sent.contains("pass2=nuevaclave"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("chat_profile_logout", false));
        SessionStore session = new SessionStore(activity);
        assertFalse(session.isLoggedIn());
        assertEquals("", session.getPassword());
    }

    @Test
    public void aNewPasswordMustPassTheChecks() throws InterruptedException {
        loggedIn();
        String[][] cases = {
                {" ", " ", "La nueva contraseña esta vacia"},
                {"abcd", "abcd", "La nueva contraseña debe tener 5 o mas letras"},
                {"1abcde", "1abcde", "La nueva contraseña es invalida"},
                {"abcde", "abcdf", "Las contraseñas no coinciden"}};
        for (String[] check : cases) {
            activity.changePassword(check[0], check[1]);
            assertEquals(check[2], dialog());
        }
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void aRefusedPasswordChangeShowsAnError() throws InterruptedException {
        loggedIn();
        answer("change_pass.php", REFUSED);
        activity.changePassword("abcdef", "abcdef");
        await(() -> "Ha habido un error!".equals(dialog()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void switchingTheProfileOffAsksAndFetchesItAgain() throws InterruptedException {
        loggedIn();
        menu(2);
        CompoundButton active = screen().getView().findViewById(R.id.security_status);
        assertTrue(active.isChecked());
        answer("change_status.php", DONE);
        answer("cuenta.php", PROFILE.replace("usuario", "off"));
        active.setChecked(false);
        assertTrue(dialog().startsWith("Tu perfil ahora está: DESACTIVADO"));
        press(DialogInterface.BUTTON_POSITIVE);
        await(() -> screen() instanceof ProfileFragment);
        assertTrue(request("change_status.php").contains("status=off"));
        TextView details = screen().getView().findViewById(R.id.profile_details);
        assertTrue(details.getText().toString().contains("Perfil: off"));
    }

    @Test
    public void aRefusedStatusChangeShowsAnError() throws InterruptedException {
        loggedIn();
        answer("change_status.php", REFUSED);
        activity.confirmStatusChange(true);
        press(DialogInterface.BUTTON_POSITIVE);
        await(() -> "Ha habido un error!".equals(dialog()));
    }
}
