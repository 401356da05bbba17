package chat.adultos.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import chat.adultos.R;
import chat.adultos.fragment.EditProfileFragment;
import chat.adultos.fragment.PhotoFragment;
import chat.adultos.fragment.ProfileFragment;
import chat.adultos.fragment.SecurityFragment;

public class ProfileTest extends BackendTest {

    @Test
    public void aNewNickIsWelcomedAndCreatesItsProfile() throws InterruptedException {
        answer("cuenta.php", "{\"STATUS\":4,\"MENSAJE\":\"Nuevo\"}");
        answer("new_data.php", DONE);
        start().login("Ana", "secreto");
        await(() -> dialog() != null && dialog().startsWith("Bienvenido!"));
        press(DialogInterface.BUTTON_POSITIVE);
        View form = screen().getView();
        ((EditText) form.findViewById(R.id.edit_country)).setText("Chile");
        answer("cuenta.php", PROFILE);
        form.findViewById(R.id.edit_save).performClick();
        await(() -> screen() instanceof ProfileFragment);
        String sent = request("new_data.php");
        assertTrue(sent, sent.contains("nombre=ana") && sent.contains("pais=Chile"));
    }

    @Test
    public void anEditIsSavedAndTheProfileFetchedAgain() throws InterruptedException {
        loggedIn();
        menu(0);
        EditText city = screen().getView().findViewById(R.id.edit_city);
        assertEquals("Talca", city.getText().toString());
        city.setText("Linares");
        answer("save_data.php", DONE);
        answer("cuenta.php", PROFILE.replace("Talca", "Linares"));
        screen().getView().findViewById(R.id.edit_save).performClick();
        await(() -> screen() instanceof ProfileFragment);
        String sent = request("save_data.php");
        assertTrue(sent, sent.contains("ciudad=Linares") && sent.contains("estado=Soltera") && sent.contains("animo=feliz"));
        TextView details = screen().getView().findViewById(R.id.profile_details);
        assertTrue(details.getText().toString().contains("Ciudad: Linares"));
    }

    @Test
    public void aRefusedSaveLeadsThroughTheErrorBackToTheProfile() throws InterruptedException {
        loggedIn();
        menu(0);
        answer("save_data.php", REFUSED);
        screen().getView().findViewById(R.id.edit_save).performClick();
        await(() -> "HA OCURRIDO UN ERROR.".equals(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen() instanceof ProfileFragment);
    }

    @Test
    public void theMenuShowsFourEntriesWithIconsThatOpenTheirScreens() throws InterruptedException {
        loggedIn();
        screen().getView().findViewById(R.id.profile_menu_button).performClick();
        ListAdapter entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        assertEquals(4, entries.getCount());
        View row = entries.getView(1, null, new FrameLayout(activity));
        assertEquals("Cambiar Foto", ((TextView) row.findViewById(R.id.menu_title)).getText().toString());
        ImageView icon = row.findViewById(R.id.menu_icon);
        assertEquals(R.drawable.item_camera, shadowOf(icon.getDrawable()).getCreatedFromResId());
        Class<?>[] screens = {EditProfileFragment.class, PhotoFragment.class, SecurityFragment.class};
        for (int entry = 0; entry < screens.length; entry++) {
            menu(entry);
            assertEquals(screens[entry], screen().getClass());
        }
    }
}
