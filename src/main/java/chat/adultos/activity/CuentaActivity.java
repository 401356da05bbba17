/*
 * Runs the account screen, swapping a login, profile, edit, photo or security fragment into
 * R.id.fragment_content under a fixed tag. Fragments call back through ProfileActionListener, and
 * each server action runs in its own AsyncTask (or an OkHttp call for photos). Each sends the
 * session nick and password as form fields, reads the STATUS code from the JSON reply, then posts
 * back to the UI thread to show a dialog or replace the fragment. Successful writes start a
 * ProfileFetchTask, which rebuilds the shared profile field and shows ProfileFragment again. The
 * flow starts in onCreate: loadAccount either shows LoginFragment or logs in again with stored
 * credentials.
 */
package chat.adultos.activity;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import chat.adultos.R;
import chat.adultos.adapter.MenuAdapter;
import chat.adultos.afilechooser.utils.FileUtils;
import chat.adultos.core.ProfileActionListener;
import chat.adultos.fragment.EditProfileFragment;
import chat.adultos.fragment.LoginFragment;
import chat.adultos.fragment.PhotoFragment;
import chat.adultos.fragment.ProfileFragment;
import chat.adultos.fragment.SecurityFragment;
import chat.adultos.model.MenuEntry;
import chat.adultos.model.PhotoData;
import chat.adultos.model.UserProfile;
import chat.adultos.net.HttpClient;
import chat.adultos.storage.PreferencesStore;
import chat.adultos.storage.SessionStore;
import chat.adultos.upload.ProgressRequestBuilder;
import chat.adultos.upload.UploadProgressListener;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ProfileActionListener overrides are the entry points the hosted fragments call. Each one
 * either validates input and starts a task, or shows a confirmation dialog whose positive button
 * starts the task.
 */
public class CuentaActivity extends AppCompatActivity implements ProfileActionListener {

    /**
     * These tags are passed to every replace call and looked up with findFragmentByTag. handleExit
     * uses them to decide where back or close leads, and onActivityResult uses photoFragmentTag to
     * find the fragment that receives a picked photo.
     */
    private static String accountFragmentTag = "ACCOUNT_FRAGMENT_TAG";
    private static String loginFragmentTag = "LOGIN_FRAGMENT_TAG";
    private static String photoFragmentTag = "PHOTO_FRAGMENT_TAG";
    private static String editFragmentTag = "EDIT_FRAGMENT_TAG";
    private static String securityFragmentTag = "SECURITY_FRAGMENT_TAG";

    private Toolbar toolbar;
    /**
     * This is null until onCreateOptionsMenu runs, so setMenuVisible ignores earlier calls. An
     * example is the setMenuVisible(true) inside loadAccount, which runs during onCreate. The menu
     * is then created hidden and only shown when LoginTask reaches showAccountFragment.
     */
    private Menu optionsMenu;

    /**
     * Every dialog is kept in its own field so dismissDialogs can close whichever one is open.
     * Each show method calls dismissDialogs before building its dialog, which keeps at most one of
     * these visible.
     */
    private AlertDialog messageDialog;
    private AlertDialog loadingDialog;
    private AlertDialog menuDialog;
    private AlertDialog photoWarningDialog;
    private AlertDialog deletePhotoDialog;
    private AlertDialog welcomeDialog;
    private AlertDialog errorDialog;
    private AlertDialog permissionDialog;
    private AlertDialog passwordDialog;
    private AlertDialog saveChangesDialog;
    private AlertDialog logoutDialog;
    private AlertDialog unsavedChangesDialog;

    /**
     * This holds the last profile built from a login or fetch reply, and it stays null until one
     * of those succeeds. It is passed into ProfileFragment, EditProfileFragment and
     * SecurityFragment whenever the activity returns to one of those screens.
     */
    private UserProfile profile;
    /**
     * This is assigned in onActivityResult by casting the fragment found under photoFragmentTag,
     * just before the picked photo is handed to it.
     */
    public PhotoSelectionCallback photoFragment;

    /**
     * This is shared by every screen change. Each use begins a new transaction and commits it
     * immediately, so nothing carries over between uses.
     */
    private FragmentTransaction transaction;

    private PreferencesStore preferences;
    private SessionStore session;

    /**
     * While this is true, handleExit refuses to leave and asks the user to complete the profile.
     * It is set when the server reports status 4 or the welcome dialog is accepted, and it is
     * cleared by reloadProfile once a save succeeds.
     */
    private boolean profileIncomplete = false;

    /**
     * An AsyncTask instance can only be executed once, so every action creates a new instance and
     * keeps only the latest one here.
     */
    private LoginTask loginTask;
    private ProfileFetchTask fetchTask;
    private SaveDataTask saveDataTask;
    private NewDataTask newDataTask;
    private PasswordChangeTask changePasswordTask;
    private StatusChangeTask statusTask;
    private DeletePhotoTask deletePhotoTask;

    private PhotoUploader uploader;
    /**
     * This is created in the upload listener's onStart and closed by onFinish, by the OkHttp
     * callbacks, or by dismissDialogs.
     */
    ProgressDialog uploadProgressDialog;

    /**
     * The fragment shown under photoFragmentTag must implement this interface. onActivityResult
     * casts that fragment to it and passes in the checked photo data together with this activity.
     */
    public interface PhotoSelectionCallback {
        void onPhotoSelected(PhotoData photoData, Activity activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_cuenta);

        // The session must exist before loadAccount runs, because loadAccount reads isLoggedIn,
        // getNick and getPassword from it.
        session = new SessionStore(this);
        preferences = new PreferencesStore();

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle("Mi Cuenta");
            getSupportActionBar().setHomeButtonEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            toolbar.setTitleTextColor(Color.WHITE);
        }

        // A stored session goes straight to LoginTask with the saved credentials, and the absence
        // of one shows LoginFragment.
        loadAccount(session.isLoggedIn());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.nav_account, menu);
        // The menu group stays hidden until a login succeeds and showAccountFragment makes it
        // visible.
        setMenuVisible(false);
        return true;
    }

    @SuppressLint("RestrictedApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The close and menu items do nothing without a logged-in session, but they are still
        // consumed by returning true. The home case also only consumes the event, and unknown ids
        // fall through to super.
        switch (item.getItemId()) {
            case R.id.home:

                break;
            case R.id.action_close:
                if (session.isLoggedIn()) {
                    handleExit();
                }
                break;
            case R.id.action_menu:
                if (session.isLoggedIn()) {
                    showAccountMenu();
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Below API 23, or when context or permissions is null, the loop is skipped and the method
     * returns true. Otherwise it returns false at the first permission that is not granted, and an
     * empty varargs list also yields true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 is the one passed to requestPermissions in showPermissionDialog. Only the
        // first grant result is checked.
        switch (requestCode) {
            case 1:
                // When the first result is a refusal, the user is sent back to ProfileFragment.
                // Anything else goes on to the photo warning, and that includes an empty result
                // array.
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    try {
                        transaction = getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.fragment_content, new ProfileFragment(this, this, profile), accountFragmentTag);
                        transaction.commit();
                    } catch (Exception e) {
                        // If the transaction throws, the activity closes instead of staying on a
                        // broken screen.
                        finish();
                    }
                } else {
                    showPhotoWarning();
                }
                break;
        }
    }

    /**
     * Prefixing with "" means a null message is shown as the text "null" rather than throwing.
     * Calling dismissDialogs first also closes any loading dialog, so a message posted from a task
     * replaces the spinner.
     */
    private void showMessage(String message) {
        dismissDialogs();
        messageDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle).setMessage("" + message).setCancelable(false).setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                messageDialog.dismiss();
            }
        }).create();
        messageDialog.show();
    }

    @SuppressLint({"InflateParams", "SetTextI18n"})
    public void showLoadingDialog() {
        dismissDialogs();
        View loadingView = LayoutInflater.from(this).inflate(R.layout.layout_dialog_progress, null);
        TextView message = loadingView.findViewById(R.id.message);
        message.setText("Actualizando datos... Espere por favor");
        loadingDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle).setCancelable(false).setView(loadingView).create();
        loadingDialog.show();
    }

    @Override
    public void saveProfile(UserProfile profile) {
        newDataTask = new NewDataTask();
        newDataTask.execute(profile);
    }

    /**
     * This stores the auth flag, the photo, the nick and the password before showing the profile,
     * then reveals the menu group. The profile argument must be non-null, because getPhoto is
     * called on it.
     */
    public void showAccountFragment(UserProfile profile, String nickname, String password) {
        preferences.save(this, getResources().getString(R.string.key_auth), true);
        preferences.save(this, getString(R.string.key_my_pic), profile.getPhoto());
        preferences.save(this, getResources().getString(R.string.key_my_nick), nickname);
        preferences.save(this, getResources().getString(R.string.key_my_pass), password);
        transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_content, new ProfileFragment(this, this, profile), accountFragmentTag);
        transaction.commit();
        setMenuVisible(true);
    }

    /**
     * The only button clears the auth flag and finishes with RESULT_OK. The result Intent carries
     * chat_profile_logout set to true so the caller can tell this apart from a plain close.
     */
    public void showLogoutDialog(String message) {
        dismissDialogs();
        logoutDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle).setMessage(message).setCancelable(false).setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                preferences.save(CuentaActivity.this, getString(R.string.key_auth), false);
                dismissDialogs();
                logoutDialog.dismiss();
                Intent data = new Intent();
                data.putExtra("chat_profile_logout", true);
                setResult(RESULT_OK, data);
                finish();
            }
        }).create();
        logoutDialog.show();
    }

    @Override
    public void login(String nickname, String password) {
        // Only exactly empty strings are rejected. A nickname made of spaces passes the check,
        // because nothing here trims it.
        if (nickname.isEmpty() || nickname.equals("") || password.isEmpty() || password.equals("")) {
            showMessage("Por favor, ingresa datos válidos.");
        } else {
            loginTask = new LoginTask();
            loginTask.execute(nickname, password);
        }
    }

    /**
     * A false argument shows LoginFragment, and any exception during that transaction closes the
     * activity. A true argument logs in again in the background with the credentials held by the
     * session.
     */
    public void loadAccount(boolean validSession) {
        if (!validSession) {
            try {
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_content, new LoginFragment(), loginFragmentTag);
                transaction.commit();
                setMenuVisible(false);
            } catch (Exception e) {
                finish();
            }
        } else {
            loginTask = new LoginTask();
            loginTask.execute(session.getNick(), session.getPassword());
            setMenuVisible(true);
        }
    }

    /**
     * Each dialog is closed only if it was created and is currently showing, so null fields and
     * closed dialogs are skipped. Every show method calls this first, which keeps one dialog on
     * screen at a time.
     */
    public void dismissDialogs() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.dismiss();
        }
        if (menuDialog != null && menuDialog.isShowing()) {
            menuDialog.dismiss();
        }
        if (deletePhotoDialog != null && deletePhotoDialog.isShowing()) {
            deletePhotoDialog.dismiss();
        }
        if (welcomeDialog != null && welcomeDialog.isShowing()) {
            welcomeDialog.dismiss();
        }
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
        if (photoWarningDialog != null && photoWarningDialog.isShowing()) {
            photoWarningDialog.dismiss();
        }
        if (passwordDialog != null && passwordDialog.isShowing()) {
            passwordDialog.dismiss();
        }
        if (saveChangesDialog != null && saveChangesDialog.isShowing()) {
            saveChangesDialog.dismiss();
        }
        if (uploadProgressDialog != null && uploadProgressDialog.isShowing()) {
            uploadProgressDialog.dismiss();
        }
        if (logoutDialog != null && logoutDialog.isShowing()) {
            logoutDialog.dismiss();
        }
        if (unsavedChangesDialog != null && unsavedChangesDialog.isShowing()) {
            unsavedChangesDialog.dismiss();
        }
    }

    @Override
    public void updateProfile(UserProfile profile) {
        saveDataTask = new SaveDataTask();
        saveDataTask.execute(profile);
    }

    @Override
    public void uploadPhoto(String file) {
        dismissDialogs();
        uploader = new PhotoUploader();
        try {
            uploader.upload(file);
        } catch (final Exception e) {
            // runOnUiThread runs the action at once when already on the UI thread, so the dialog
            // handling happens in order with the failure.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (uploadProgressDialog != null && uploadProgressDialog.isShowing()) {
                        uploadProgressDialog.dismiss();
                    }
                    showMessage(e.toString());
                }
            });
        }
    }

    /**
     * The credentials are saved before the dialog is shown. Accepting marks the profile
     * incomplete, sets the auth flag and opens EditProfileFragment with a null profile and true as
     * the last argument. Cancelling closes the activity.
     */
    public void showWelcomeDialog(final String nickname, final String password) {
        preferences.save(CuentaActivity.this, getResources().getString(R.string.key_my_nick), nickname);
        preferences.save(CuentaActivity.this, getResources().getString(R.string.key_my_pass), password);
        dismissDialogs();
        welcomeDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle).setMessage("Bienvenido! Completa los datos para crear tu nuevo perfil.").setCancelable(true).setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                welcomeDialog.dismiss();
                // This flag makes handleExit block leaving until the new profile has been saved.
                profileIncomplete = true;
                preferences.save(CuentaActivity.this, getResources().getString(R.string.key_auth), true);
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_content, new EditProfileFragment(CuentaActivity.this, CuentaActivity.this, null, true), editFragmentTag);
                transaction.commit();
            }
        }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                welcomeDialog.dismiss();
                finish();
            }
        }).create();
        welcomeDialog.show();
    }

    @Override
    public void confirmStatusChange(boolean status) {
        dismissDialogs();
        String key = "";
        String text = "";
        if (!status) {
            key = "off";
            text = "DESACTIVADO";
        } else {
            key = "usuario";
            text = "ACTIVADO";
        }
        if (!key.isEmpty() || !text.isEmpty()) {
            // keyChange is a final copy, because the click listener below can only capture
            // effectively final locals.
            final String keyChange = key;
            saveChangesDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle).setMessage("Tu perfil ahora está: " + text + ", deseas guardar estos cambios?").setCancelable(false).setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveChangesDialog.dismiss();
                    statusTask = new StatusChangeTask();
                    statusTask.execute(keyChange);
                }
            }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    saveChangesDialog.dismiss();
                }
            }).create();
            saveChangesDialog.show();
        }
    }

    @SuppressLint("SetTextI18n")
    public void logout() {
        dismissDialogs();
        Intent data = new Intent();
        data.putExtra("chat_profile_logout", true);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * The error dialog returns to ProfileFragment built from the profile that failed to save, not
     * from the profile field. Whatever the user entered is therefore shown again.
     */
    public void showSaveError(final UserProfile profile) {
        Log.e("fff1", "" + profile);
        dismissDialogs();
        errorDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle).setMessage("HA OCURRIDO UN ERROR.").setCancelable(false).setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                errorDialog.dismiss();
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_content, new ProfileFragment(CuentaActivity.this, CuentaActivity.this, profile), accountFragmentTag);
                transaction.commit();
            }
        }).create();
        errorDialog.show();
    }

    public void showPasswordChanged(String password) {
        dismissDialogs();
        // The new password is written into the message text. Accepting clears the auth flag, nick
        // and password from preferences before logout finishes the activity, so the next visit
        // starts at the login screen.
        passwordDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle).setMessage("Has cambiado tu contraseña correctamente, deberás iniciar sesión nuevamente con tu nueva contraseña: " + password).setCancelable(false).setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                passwordDialog.dismiss();
                preferences.save(CuentaActivity.this, getResources().getString(R.string.key_auth), false);
                preferences.save(CuentaActivity.this, getResources().getString(R.string.key_my_nick), "");
                preferences.save(CuentaActivity.this, getResources().getString(R.string.key_my_pass), "");
                logout();
            }
        }).create();
        passwordDialog.show();
    }

    @Override
    public void changePassword(String password1, String password2) {
        // A valid password starts with a letter or underscore. After that it may contain letters,
        // digits, underscores and the characters ^ - ` [ ] { } | and backslash.
        Pattern pattern = Pattern.compile("^[a-zA-Z_][a-zA-Z0-9^\\-`\\[\\]{}|_\\\\]*$");

        // The emptiness and length checks use the trimmed text, but the pattern is matched against
        // the untrimmed text. For example, "  abcd5" passes the length check at 5 characters and
        // then fails the pattern because of its leading spaces. "abc" fails at the length check,
        // while "_abcd" reaches the match check with password2.
        if (password1.trim().isEmpty() || password1.trim().equals("") || password1.trim().equals(" ")) {
            showMessage("La nueva contraseña esta vacia");
        } else if (password1.trim().length() < 5) {
            showMessage("La nueva contraseña debe tener 5 o mas letras");
        } else if (!pattern.matcher(password1).matches()) {
            showMessage("La nueva contraseña es invalida");
        } else if (!password1.equals(password2)) {
            showMessage("Las contraseñas no coinciden");
        } else {
            changePasswordTask = new PasswordChangeTask();
            // Both values are sent, and the server reply decides whether showPasswordChanged or an
            // error message follows.
            changePasswordTask.execute(password1, password2);
        }
    }

    public void setMenuVisible(boolean visible) {
        // The group can only be toggled once onCreateOptionsMenu has stored the menu; before that,
        // calls do nothing.
        if (optionsMenu != null) {
            optionsMenu.setGroupVisible(R.id.main_menu_group, visible);
        }
    }

    /**
     * The positive button only closes the dialog and leaves the editor open. "No Guardar" drops
     * the edits by replacing the editor with ProfileFragment built from the profile field.
     */
    public void confirmUnsavedChanges() {
        dismissDialogs();
        unsavedChangesDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle).setMessage("Si editaste tu perfil debes guardar los cambios!").setCancelable(false).setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                unsavedChangesDialog.dismiss();
            }
        }).setNegativeButton("No Guardar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                unsavedChangesDialog.dismiss();
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_content, new ProfileFragment(CuentaActivity.this, CuentaActivity.this, profile), accountFragmentTag);
                transaction.commit();
            }
        }).create();
        unsavedChangesDialog.show();
    }

    public void reloadProfile() {
        // The flag is cleared before fetching so that, once a save has succeeded, handleExit lets
        // the user leave. This holds even if the fetch then fails.
        profileIncomplete = false;
        fetchTask = new ProfileFetchTask();
        fetchTask.execute(session.getNick(), session.getPassword());
    }

    @Override
    public void showPhotoFragment() {
        transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_content, new PhotoFragment(), photoFragmentTag);
        transaction.commit();
    }

    @Override
    public void requestPhotoPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permission = {Manifest.permission.READ_EXTERNAL_STORAGE};
            if (!hasPermissions(this, permission[0])) {
                showPermissionDialog();
            } else {
                showPhotoWarning();
            }
        } else {
            showPhotoWarning();
        }
    }

    /**
     * Accepting starts the system permission request with code 1, and the answer arrives in
     * onRequestPermissionsResult. Cancelling returns to ProfileFragment.
     */
    public void showPermissionDialog() {
        dismissDialogs();
        permissionDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle).setTitle("PERMISO NECESARIO").setMessage("Nuestra aplicación requiere del PERMISO MULTIMEDIA para que puedas cargar imágenes a tu perfil").setCancelable(false).setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                permissionDialog.dismiss();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE};
                    ActivityCompat.requestPermissions(CuentaActivity.this, perms, 1);
                }
            }
        }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                permissionDialog.dismiss();
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_content, new ProfileFragment(CuentaActivity.this, CuentaActivity.this, profile), accountFragmentTag);
                transaction.commit();
            }
        }).create();
        permissionDialog.show();
    }

    @SuppressLint("SetTextI18n")
    public void showPhotoWarning() {
        dismissDialogs();
        TextView textView = new TextView(this);
        textView.setPadding(20, 10, 20, 10);
        textView.setTextColor(0xfff44336);
        textView.setText("Esta prohibido utilizar fotos con contenido sexual u ofensivo y fotos de personas ajenas (suplantación de identidad), en ambos casos estarías cometiendo un delito.");
        photoWarningDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle).setTitle("IMPORTANTE").setView(textView).setCancelable(false).setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                photoWarningDialog.dismiss();
                Intent chooserIntent = Intent.createChooser(FileUtils.createGetContentIntent(), "Selecciona una foto");
                startActivityForResult(chooserIntent, 1234);
            }
        }).create();
        photoWarningDialog.show();
    }

    @SuppressLint("SetTextI18n")
    public void confirmDeletePhoto() {
        dismissDialogs();
        deletePhotoDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle).setMessage("Seguro deseas eliminar tu foto de perfil? No es necesario eliminar tu foto para cargar una nueva!").setCancelable(false).setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deletePhotoDialog.dismiss();
                deletePhotoTask = new DeletePhotoTask();
                deletePhotoTask.execute();
            }
        }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deletePhotoDialog.dismiss();
            }
        }).create();
        deletePhotoDialog.show();
    }

    public void showSecurityFragment() {
        transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_content, new SecurityFragment(this, this, profile), securityFragmentTag);
        transaction.commit();
    }

    @Override
    public void showAccountMenu() {
        dismissDialogs();
        ArrayList<MenuEntry> entries = new ArrayList<>();
        entries.add(new MenuEntry("Editar", R.drawable.item_edit));
        entries.add(new MenuEntry("Cambiar Foto", R.drawable.item_camera));
        entries.add(new MenuEntry("Seguridad", R.drawable.item_security));
        entries.add(new MenuEntry("Cerrar Sesión", R.drawable.item_power));

        MenuAdapter adapter = new MenuAdapter(this, entries);
        menuDialog = new AlertDialog.Builder(this).setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragment_content, new EditProfileFragment(CuentaActivity.this, CuentaActivity.this, profile, false), editFragmentTag);
                    transaction.commit();
                } else if (which == 1) {
                    showPhotoFragment();
                } else if (which == 2) {
                    showSecurityFragment();
                } else if (which == 3) {
                    logout();
                }
                // The dialog is closed after whichever action was chosen.
                menuDialog.dismiss();
            }
        }).create();
        menuDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // photo picked from the chooser started in showPhotoWarning()
            case 1234:
                // Intent data is only read when the picker returned RESULT_OK. Any other result
                // leaves the screen unchanged.
                if (resultCode == RESULT_OK) {
                    final Uri uri = data.getData();
                    final String path;
                    int fSize = 0;
                    final File photoFile;
                    final String fThumb;
                    final String iExt;
                    final boolean isUpperJpg;
                    final boolean isLowerJpg;
                    final boolean isUpperJpeg;
                    final boolean isLowerJpeg;
                    if (uri != null) {
                        // FileUtils resolves the content Uri to a file path and an extension. A
                        // null path leaves fSize at 0 and photoFile and fThumb null, and an error
                        // message is shown.
                        path = FileUtils.getPath(this, uri);
                        iExt = FileUtils.getExtension(path);
                        photoFile = path != null ? new File(path) : null;
                        if (path != null) {
                            fSize = (int) new File(path).length();
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showMessage("Ha ocurrido un error");
                                }
                            });
                        }
                        fThumb = photoFile != null ? path : null;
                        // The checks need the extension string to contain the dot, and only the
                        // exact cases are accepted. ".jpg" and ".JPEG" pass, while ".Jpg" or a
                        // bare "jpg" leave every flag false.
                        if (iExt != null) {
                            isLowerJpg = iExt.contains(".jpg");
                            isUpperJpg = iExt.contains(".JPG");
                            isLowerJpeg = iExt.contains(".jpeg");
                            isUpperJpeg = iExt.contains(".JPEG");
                        } else {
                            // When there is no extension, all four flags are set false, so the
                            // code below also shows the extension message. Because showMessage
                            // dismisses the previous dialog, that message replaces this one.
                            isUpperJpg = false;
                            isLowerJpg = false;
                            isUpperJpeg = false;
                            isLowerJpeg = false;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showMessage("Ha ocurrido un error");
                                }
                            });
                        }
                        // The size is in bytes from File.length. For example, a 3,500,000-byte
                        // file passes, while 4,500,000 bytes shows the size limit message before
                        // the extension is even considered.
                        if (fSize > 4000000) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showMessage("Solo se admiten imágenes hasta 4 MB");
                                }
                            });
                        } else if (!isUpperJpg && !isLowerJpg && !isUpperJpeg && !isLowerJpeg) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showMessage("Solo se admiten imágenes de extensión jpg, JPG, jpeg o JPEG");
                                }
                            });
                        } else {
                            // This gives the size in units of 1024 × 1024 bytes with two decimals,
                            // formatted in the device locale. For example, 3,500,000 bytes becomes
                            // 3.34, and some locales print it as 3,34.
                            final String fileSize = String.format(Locale.getDefault(), "%.2f", (fSize / (1024d * 1024d)));
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    PhotoData photoData = new PhotoData(photoFile, photoFile.getName(), fThumb, iExt, fileSize);
                                    // The photo is only delivered if the PhotoFragment is still
                                    // attached under its tag. The cast requires that fragment to
                                    // implement PhotoSelectionCallback.
                                    Fragment fragment = getSupportFragmentManager().findFragmentByTag(photoFragmentTag);
                                    if (fragment != null) {
                                        photoFragment = (PhotoSelectionCallback) fragment;
                                        photoFragment.onPhotoSelected(photoData, CuentaActivity.this);
                                    } else {
                                        showMessage("Solo se admiten imágenes de extensión jpg, JPG, jpeg o JPEG");
                                    }
                                }
                            });
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showMessage("Ha ocurrido un error");
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Back and close both pass through here, and the checks run in priority order. An incomplete
     * profile blocks leaving, and the editor asks about unsaved changes. The photo and security
     * screens return to the profile, and any other screen finishes with RESULT_OK and an empty
     * Intent.
     */
    public void handleExit() {
        Fragment pFragment = getSupportFragmentManager().findFragmentByTag(photoFragmentTag);
        Fragment afragment = getSupportFragmentManager().findFragmentByTag(accountFragmentTag);
        Fragment lfragment = getSupportFragmentManager().findFragmentByTag(loginFragmentTag);
        Fragment efragment = getSupportFragmentManager().findFragmentByTag(editFragmentTag);
        Fragment sfragment = getSupportFragmentManager().findFragmentByTag(securityFragmentTag);
        if (profileIncomplete) {
            showMessage("Completa tu perfil y guarda los cambios!");
        } else if (efragment != null) {
            confirmUnsavedChanges();
        } else if (pFragment != null) {
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_content, new ProfileFragment(CuentaActivity.this, CuentaActivity.this, profile), accountFragmentTag);
            transaction.commit();
        } else if (sfragment != null) {
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_content, new ProfileFragment(CuentaActivity.this, CuentaActivity.this, profile), accountFragmentTag);
            transaction.commit();
        } else if (lfragment != null) {
            setResult(RESULT_OK, new Intent());
            finish();
        } else if (afragment != null) {
            setResult(RESULT_OK, new Intent());
            finish();
        } else {
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        handleExit();
    }

    /**
     * This sends the same request as LoginTask, but it only rebuilds the profile and shows
     * ProfileFragment. It does not store the auth flag or photo and does not change the menu. It
     * is started after every successful save, status change, photo deletion or upload.
     */
    private class ProfileFetchTask extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoadingDialog();
        }

        @SuppressLint("CommitTransaction")
        private Void fetchProfile(String... values) {
            HttpClient client = new HttpClient();
            final String nickname = values[0];
            final String password = values[1];
            HashMap<String, String> params = new HashMap<>();
            // Both the nick and the password are lowercased before sending. This holds for every
            // request in this activity, including the photo upload.
            params.put("nombre", nickname.toLowerCase());
            params.put("clave", password.toLowerCase());
            String response = client.post("http://www.app-backend.example/mobile/cuenta.php", params);
            if (response != null) {
                try {
                    JSONObject json = new JSONObject(response);
                    final String message = json.getString("MENSAJE");
                    final int status = json.getInt("STATUS");
                    // Status 5 and status 2 both carry a full profile, and all ten fields are read
                    // with getString. If any field is missing, JSONException is thrown and a
                    // connection error toast appears. Status 2 also shows the server's MENSAJE.
                    if (status == 5 || status == 2) {
                        final String nick = json.getString("NICK");
                        final String country = json.getString("PAIS");
                        final String city = json.getString("CIUDAD");
                        final String sex = json.getString("SEXO");
                        final String age = json.getString("EDAD");
                        final String photo = json.getString("FOTO");
                        final String info = json.getString("ESTADO");
                        final String phrase = json.getString("FRASE");
                        final String emoticon = json.getString("EMOTICON");
                        final String condition = json.getString("CONDICION");
                        if (status == 2) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showMessage(message);
                                }
                            });
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                preferences.save(CuentaActivity.this, getResources().getString(R.string.key_my_nick), nickname);
                                preferences.save(CuentaActivity.this, getResources().getString(R.string.key_my_pass), password);
                                profile = new UserProfile(nick, country, city, sex, age, photo, info, phrase, emoticon, condition);
                                // An exception from replacing the fragment is ignored, so the
                                // profile field is updated even if the screen is not.
                                try {
                                    transaction = getSupportFragmentManager().beginTransaction();
                                    transaction.replace(R.id.fragment_content, new ProfileFragment(CuentaActivity.this, CuentaActivity.this, profile), accountFragmentTag);
                                    transaction.commit();
                                } catch (Exception e) {
                                    // Silence
                                }
                            }
                        });
                    } else if (status == 1) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showMessage(message);
                            }
                        });
                    } else if (status == 3) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showLogoutDialog(message);
                            }
                        });
                    } else if (status == 4) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                preferences.save(CuentaActivity.this, getResources().getString(R.string.key_my_nick), nickname);
                                preferences.save(CuentaActivity.this, getResources().getString(R.string.key_my_pass), password);
                                showWelcomeDialog(nickname, password);
                            }
                        });
                    } else if (status == 6) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showMessage(message);
                            }
                        });
                    }
                } catch (JSONException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Error de Conexion: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Error de Conexion", Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // This closes the spinner in the branches that show no dialog of their own, such as
            // the toasts or an unknown status. A dialog shown by a posted runnable has already
            // closed it through dismissDialogs.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }

        @Override
        protected Void doInBackground(String... strings) {
            return fetchProfile(strings);
        }
    }

    /**
     * This reads the reply exactly as ProfileFetchTask does, but a profile reply goes to
     * showAccountFragment, which stores the auth flag and photo and reveals the menu. Status 4
     * also sets profileIncomplete before the welcome dialog, so exit stays blocked even if that
     * dialog is dismissed.
     */
    private class LoginTask extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoadingDialog();
        }

        private Void fetchLogin(String... values) {
            HttpClient client = new HttpClient();
            final String nickname = values[0];
            final String password = values[1];
            HashMap<String, String> params = new HashMap<>();
            params.put("nombre", nickname.toLowerCase());
            params.put("clave", password.toLowerCase());
            String response = client.post("http://www.app-backend.example/mobile/cuenta.php", params);
            if (response != null) {
                try {
                    JSONObject json = new JSONObject(response);
                    final String message = json.getString("MENSAJE");
                    final int status = json.getInt("STATUS");
                    if (status == 5 || status == 2) {
                        final String nick = json.getString("NICK");
                        final String country = json.getString("PAIS");
                        final String city = json.getString("CIUDAD");
                        final String sex = json.getString("SEXO");
                        final String age = json.getString("EDAD");
                        final String photo = json.getString("FOTO");
                        final String info = json.getString("ESTADO");
                        final String phrase = json.getString("FRASE");
                        final String emoticon = json.getString("EMOTICON");
                        final String condition = json.getString("CONDICION");
                        if (status == 2) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showMessage(message);
                                }
                            });
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                profile = new UserProfile(nick, country, city, sex, age, photo, info, phrase, emoticon, condition);
                                showAccountFragment(profile, nickname, password);
                            }
                        });
                    } else if (status == 1) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showMessage(message);
                            }
                        });
                    } else if (status == 3) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showLogoutDialog(message);
                            }
                        });
                    } else if (status == 4) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                profileIncomplete = true;
                                showWelcomeDialog(nickname, password);
                            }
                        });
                    } else if (status == 6) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showMessage(message);
                            }
                        });
                    }
                } catch (JSONException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Error de Conexion: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Error de Conexion", Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }

        @Override
        protected Void doInBackground(String... strings) {
            return fetchLogin(strings);
        }
    }

    /**
     * This posts edits to an existing profile without showing a loading dialog. Status 1 triggers
     * reloadProfile, while any other status, a parse failure or a null reply shows showSaveError
     * with the submitted profile.
     */
    private class SaveDataTask extends AsyncTask<UserProfile, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(final UserProfile... values) {
            return sendProfile(values);
        }

        private Void sendProfile(final UserProfile... values) {
            HttpClient client = new HttpClient();
            HashMap<String, String> params = new HashMap<>();
            // The credentials come from the session, not from the profile being saved. The
            // profile's getStatus value is sent as "estado".
            params.put("nombre", session.getNick().toLowerCase());
            params.put("clave", session.getPassword().toLowerCase());
            params.put("pais", values[0].getCountry());
            params.put("ciudad", values[0].getCity());
            params.put("sexo", values[0].getSex());
            params.put("edad", values[0].getAge());
            params.put("comentarios", values[0].getPhrase());
            params.put("estado", values[0].getStatus());
            params.put("animo", values[0].getEmoticon());
            String response = client.post("http://www.app-backend.example/mobile/save_data.php", params);
            Log.e("fff", "2" + response + session.getNick());
            if (response != null) {
                try {
                    JSONObject json = new JSONObject(response);
                    final int status = json.getInt("STATUS");
                    if (status == 1) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                reloadProfile();
                            }
                        });
                    } else {
                        Log.e("fff", "2" + response);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showSaveError(values[0]);
                            }
                        });
                    }
                } catch (JSONException e) {
                    Log.e("fff", e + response);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showSaveError(values[0]);
                        }
                    });
                }
            } else {
                Log.e("fff", "1" + response);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showSaveError(values[0]);
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * This matches SaveDataTask field for field but posts to the new-data endpoint. It runs
     * through saveProfile, after the welcome flow has opened the editor for a profile the server
     * does not have yet.
     */
    private class NewDataTask extends AsyncTask<UserProfile, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @SuppressLint("CommitTransaction")
        @Override
        protected Void doInBackground(final UserProfile... values) {
            return sendNewProfile(values);
        }

        private Void sendNewProfile(final UserProfile... values) {
            HttpClient client = new HttpClient();
            HashMap<String, String> params = new HashMap<>();
            params.put("nombre", session.getNick().toLowerCase());
            params.put("clave", session.getPassword().toLowerCase());
            params.put("pais", values[0].getCountry());
            params.put("ciudad", values[0].getCity());
            params.put("sexo", values[0].getSex());
            params.put("edad", values[0].getAge());
            params.put("comentarios", values[0].getPhrase());
            params.put("estado", values[0].getStatus());
            params.put("animo", values[0].getEmoticon());
            String response = client.post("http://www.app-backend.example/mobile/new_data.php", params);
            Log.e("fff", "1" + response + session.getNick());
            if (response != null) {
                try {
                    JSONObject json = new JSONObject(response);
                    final int status = json.getInt("STATUS");
                    // reloadProfile clears profileIncomplete and then fetches the stored profile.
                    // Only after this does handleExit let the user leave.
                    if (status == 1) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                reloadProfile();
                            }
                        });
                        Log.e("fff", "3" + response + session.getNick());
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showSaveError(values[0]);
                                Log.e("fff", "4" + response + session.getNick());
                            }
                        });
                    }
                } catch (JSONException e) {
                    Log.e("fff", "5" + response + session.getNick() + e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showSaveError(values[0]);
                        }
                    });
                }
            } else {
                Log.e("fff", "6" + session.getNick());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showSaveError(values[0]);
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * This runs after changePassword has validated the input, and it sends the current session
     * credentials together with both new values. On status 1 it hands the new password to
     * showPasswordChanged, which clears stored credentials and forces a new login.
     */
    private class PasswordChangeTask extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(final String... values) {
            return requestChange(values);
        }

        private Void requestChange(final String... values) {
            HttpClient client = new HttpClient();
            HashMap<String, String> params = new HashMap<>();
            params.put("nombre", session.getNick().toLowerCase());
            params.put("clave", session.getPassword().toLowerCase());
            params.put("pass1", values[0]);
            params.put("pass2", values[1]);
            String response = client.post("http://www.app-backend.example/mobile/change_pass.php", params);
            if (response != null) {
                try {
                    JSONObject json = new JSONObject(response);
                    final int status = json.getInt("STATUS");
                    if (status == 1) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showPasswordChanged(values[0]);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showMessage("Ha habido un error!");
                            }
                        });
                    }
                } catch (final JSONException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Error de Conexion: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Error de Conexion", Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    private class StatusChangeTask extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(final String... values) {
            return changeStatus(values);
        }

        private Void changeStatus(final String... values) {
            HttpClient client = new HttpClient();
            // Only "usuario" or "off", in any case, are sent, and always in lower case. Any other
            // value shows an error without contacting the server.
            if (values[0].equalsIgnoreCase("usuario") || values[0].equalsIgnoreCase("off")) {
                HashMap<String, String> params = new HashMap<>();
                params.put("nombre", session.getNick().toLowerCase());
                params.put("clave", session.getPassword().toLowerCase());
                params.put("status", values[0].toLowerCase());
                String response = client.post("http://www.app-backend.example/mobile/change_status.php", params);
                if (response != null) {
                    try {
                        JSONObject json = new JSONObject(response);
                        final int status = json.getInt("STATUS");
                        if (status == 1) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // On success the profile is fetched again, so the screen shows
                                    // the server's new state rather than a locally changed copy.
                                    fetchTask = new ProfileFetchTask();
                                    fetchTask.execute(session.getNick(), session.getPassword());
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showMessage("Ha habido un error!");
                                }
                            });
                        }
                    } catch (final JSONException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Error de Conexion: " + e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Error de Conexion", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showMessage("Ha habido un error!");
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * confirmDeletePhoto executes this with no arguments, so values is empty and only the session
     * credentials are sent.
     */
    private class DeletePhotoTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(final String... values) {
            return requestDelete(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @SuppressLint("CommitTransaction")
        private Void requestDelete(final String... values) {
            HttpClient client = new HttpClient();
            HashMap<String, String> params = new HashMap<>();
            params.put("nombre", session.getNick().toLowerCase());
            params.put("clave", session.getPassword().toLowerCase());
            String response = client.post("http://www.app-backend.example/mobile/delete_pic.php", params);
            if (response != null) {
                try {
                    JSONObject json = new JSONObject(response);
                    final int status = json.getInt("STATUS");
                    if (status == 1) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A successful deletion fetches the profile again so the screen
                                // reflects the removed photo. Any other status shows a fixed
                                // refusal message.
                                fetchTask = new ProfileFetchTask();
                                fetchTask.execute(session.getNick(), session.getPassword());
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showMessage("IMPOSIBLE REALIZAR ESTA ACCION");
                            }
                        });
                    }
                } catch (final JSONException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Error de Conexion: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Error de Conexion", Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // This closes any loading dialog still showing once the request finishes.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    }

    /**
     * This builds a multipart form with the lowercased session nick and password and the chosen
     * file under fileToUpload. The file is always named image.jpg with an image/jpg type. The body
     * is wrapped to report progress, and the call is enqueued, so upload returns before the
     * transfer starts.
     */
    public final class PhotoUploader {
        public PhotoUploader() {

        }

        public void upload(final String attachment) {
            dismissDialogs();
            File f = new File(attachment);
            OkHttpClient client = new OkHttpClient();
            Request.Builder request = new Request.Builder();
            request.url("http://www.app-backend.example/mobile/upload.php");
            MultipartBody.Builder multipartBody = new MultipartBody.Builder()
                    .addFormDataPart("nombre", session.getNick().toLowerCase())
                    .addFormDataPart("clave", session.getPassword().toLowerCase())
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("fileToUpload", "image.jpg", RequestBody.create(MediaType.parse("image/jpg"), f));
            RequestBody content = multipartBody.build();
            // The wrapped body reports to the listener while it is being written. onStart opens a
            // horizontal progress dialog with a maximum of 100.
            content = ProgressRequestBuilder.create(content, new UploadProgressListener() {
                @Override
                public void onStart(long length) {
                    super.onStart(length);
                    uploadProgressDialog = new ProgressDialog(CuentaActivity.this);
                    uploadProgressDialog.setMessage("Cargando imagen...");
                    uploadProgressDialog.setIndeterminate(false);
                    uploadProgressDialog.setMax(100);
                    uploadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    uploadProgressDialog.show();
                }

                @Override
                public void onProgress(long uploaded, long total, float percent, float speed) {
                    // percent is scaled by 100 against that maximum of 100, so a value of 0.42
                    // shows 42.
                    uploadProgressDialog.setProgress((int) (percent * 100f));
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    if (uploadProgressDialog != null && uploadProgressDialog.isShowing()) {
                        uploadProgressDialog.dismiss();
                    }
                }
            });
            request.post(content);
            // OkHttp runs enqueue callbacks on a background thread, so every UI change below is
            // posted with runOnUiThread.
            client.newCall(request.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (uploadProgressDialog != null && uploadProgressDialog.isShowing()) {
                                uploadProgressDialog.dismiss();
                            }
                            showMessage("Ha ocurrido un error al cargar la imagen");
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A non-2xx code is turned into an IOException. A reply that is not JSON or
                    // lacks STATUS throws a RuntimeException from Gson or a null access. Both are
                    // routed to onFailure, so the user sees the same upload error message.
                    try {
                        if (!response.isSuccessful()) {
                            throw new IOException("Unexpected code " + response);
                        }
                        String value = response.body().string();
                        JsonElement json = new JsonParser().parse(value);
                        // Status 1 closes the progress dialog and fetches the profile to show the
                        // new photo. Any other status shows the server's MENSAJE instead.
                        if (json.getAsJsonObject().get("STATUS").getAsInt() == 1) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (uploadProgressDialog != null && uploadProgressDialog.isShowing()) {
                                        uploadProgressDialog.dismiss();
                                    }
                                    fetchTask = new ProfileFetchTask();
                                    fetchTask.execute(session.getNick(), session.getPassword());
                                }
                            });
                        } else {
                            final String message = json.getAsJsonObject().get("MENSAJE").getAsString();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (uploadProgressDialog != null && uploadProgressDialog.isShowing()) {
                                        uploadProgressDialog.dismiss();
                                    }
                                    showMessage(message);
                                }
                            });
                        }
                    } catch (IOException | RuntimeException e) {
                        onFailure(call, new IOException(e));
                    } finally {
                        // The response is closed in every case, including after a failure was
                        // rerouted to onFailure.
                        response.close();
                    }
                }
            });
        }
    }
}
