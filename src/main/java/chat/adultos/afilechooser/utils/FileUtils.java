/*
 * Builds the picker intent for choosing an image and turns what comes back into a file path and an
 * extension. getPath reads a file: Uri straight away, looks up the DATA column of a content: Uri,
 * and returns null for any other scheme.
 */
package chat.adultos.afilechooser.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/** The app's file helper for picking a photo. */
public class FileUtils {

    /** The intent that picks an image to open. */
    public static Intent createGetContentIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    /** The file path of a file: or content: Uri, or null. */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {MediaStore.MediaColumns.DATA};
            // The try-with-resources closes the cursor on every path. A null cursor or an empty
            // result falls through to the final null.
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                }
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /** The file's extension with its dot, or null. */
    public static String getExtension(String path) {
        // A dot only counts when it lies after the last slash. "a/b.jpg" gives ".jpg", "x.png"
        // gives ".png", and "dir.d/file" gives null because its dot sits before the slash at index
        // 5.
        if (path == null || path.lastIndexOf('.') < path.lastIndexOf('/') + 1) {
            return null;
        }
        return path.substring(path.lastIndexOf('.'));
    }
}
