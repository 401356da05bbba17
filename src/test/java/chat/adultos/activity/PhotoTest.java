package chat.adultos.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import chat.adultos.R;
import chat.adultos.fragment.ProfileFragment;

public class PhotoTest extends BackendTest {

    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File jpg() throws IOException {
        File file = folder.newFile("foto.jpg");
        Files.write(file.toPath(), "JPEGDATA".getBytes());
        return file;
    }

    private void pick(File file) {
        activity.onActivityResult(1234, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(activity.getMainLooper()).idle();
    }

    @Test
    public void aPickedJpgIsUploadedAndTheProfileFetchedAgain() throws Exception {
        loggedIn();
        menu(1);
        screen().getView().findViewById(R.id.photo_choose).performClick();
        assertTrue(dialog().contains("PERMISO MULTIMEDIA"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED});
        press(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1234, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg())));
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(((TextView) screen().getView().findViewById(R.id.photo_info)).getText().toString().startsWith("foto.jpg"));
        answer("upload.php", DONE);
        answer("cuenta.php", PROFILE.replace("\"FOTO\":\"\"", "\"FOTO\":\"http://www.app-backend.example/mobile/fotos/ana.jpg\""));
        screen().getView().findViewById(R.id.photo_upload).performClick();
        await(() -> screen() instanceof ProfileFragment);
        String sent = request("upload.php");
        assertTrue(sent, sent.contains("name=\"fileToUpload\"; filename=\"image.jpg\"") && sent.contains("JPEGDATA"));
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(shown -> shown instanceof ProgressDialog));
        request("cuenta.php");
    }

    @Test
    public void aRefusedPermissionLeadsBackToTheProfile() throws InterruptedException {
        loggedIn();
        menu(1);
        activity.onRequestPermissionsResult(1, STORAGE, new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(screen() instanceof ProfileFragment);
    }

    @Test
    public void onlyJpgFilesUpTo4MbAreTaken() throws Exception {
        loggedIn();
        menu(1);
        File big = folder.newFile("grande.jpg");
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            file.setLength(4_000_001);
        }
        pick(big);
        assertEquals("Solo se admiten imágenes hasta 4 MB", dialog());
        pick(folder.newFile("foto.png"));
        assertEquals("Solo se admiten imágenes de extensión jpg, JPG, jpeg o JPEG", dialog());
    }

    @Test
    public void aRefusedOrUnreadableUploadSaysSo() throws Exception {
        loggedIn();
        menu(1);
        pick(jpg());
        answer("upload.php", "{\"STATUS\":0,\"MENSAJE\":\"Imagen rechazada\"}");
        screen().getView().findViewById(R.id.photo_upload).performClick();
        await(() -> "Imagen rechazada".equals(dialog()));
        answer("upload.php", "Error interno");
        screen().getView().findViewById(R.id.photo_upload).performClick();
        await(() -> "Ha ocurrido un error al cargar la imagen".equals(dialog()));
    }

    @Test
    public void deletingThePhotoAsksAndFetchesTheProfileAgain() throws InterruptedException {
        loggedIn();
        menu(1);
        answer("delete_pic.php", DONE);
        screen().getView().findViewById(R.id.photo_delete).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        await(() -> screen() instanceof ProfileFragment);
        assertTrue(request("delete_pic.php").contains("nombre=ana"));
        request("cuenta.php");
    }

    @Test
    public void aRefusedDeleteSaysSo() throws InterruptedException {
        loggedIn();
        answer("delete_pic.php", REFUSED);
        activity.confirmDeletePhoto();
        press(DialogInterface.BUTTON_POSITIVE);
        await(() -> "IMPOSIBLE REALIZAR ESTA ACCION".equals(dialog()));
    }
}
