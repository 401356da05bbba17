/*
 * Read-only profile screen. It shows the nick, fills one formatted details string from the
 * profile's fields, and loads the photo over HTTP in the background when there is a photo URL. Its
 * two buttons hand control back to the listener to open the photo screen or the account menu.
 */
package chat.adultos.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;

import chat.adultos.R;
import chat.adultos.core.ProfileActionListener;
import chat.adultos.model.UserProfile;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ProfileFragment extends Fragment {

    /**
     * Used to format the profile_details string. The profile's eight fields fill the format
     * arguments in the order written below.
     */
    private final Context context;
    private final ProfileActionListener listener;
    private final UserProfile profile;

    public ProfileFragment(Context context, ProfileActionListener listener, UserProfile profile) {
        this.context = context;
        this.listener = listener;
        this.profile = profile;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        ((TextView) view.findViewById(R.id.profile_nick)).setText(profile.getNick());
        ((TextView) view.findViewById(R.id.profile_details)).setText(context.getString(R.string.profile_details,
                profile.getCountry(), profile.getCity(), profile.getSex(), profile.getAge(), profile.getStatus(),
                profile.getPhrase(), profile.getEmoticon(), profile.getCondition()));
        // A null or empty photo value means no photo, so no request is made and the layout's own
        // image stays.
        if (profile.getPhoto() != null && !profile.getPhoto().isEmpty()) {
            loadPhoto((ImageView) view.findViewById(R.id.profile_photo), profile.getPhoto());
        }
        view.findViewById(R.id.profile_photo_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.showPhotoFragment();
            }
        });
        view.findViewById(R.id.profile_menu_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.showAccountMenu();
            }
        });
        return view;
    }

    private void loadPhoto(final ImageView photo, String url) {
        // Each load uses a new OkHttpClient and enqueue, so the request runs off the main thread
        // and the view is returned without waiting.
        new OkHttpClient().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // the placeholder stays
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Renaming the response inside try-with-resources closes its body on every path,
                // including a failed decode.
                try (Response answer = response) {
                    // A non-2xx answer, or a body that BitmapFactory cannot decode, gives null,
                    // and the image is then left unchanged.
                    final Bitmap bitmap = answer.isSuccessful() ? BitmapFactory.decodeStream(answer.body().byteStream()) : null;
                    if (bitmap != null) {
                        // onResponse runs on OkHttp's worker thread. Posting to the ImageView
                        // moves setImageBitmap onto the main thread, where views may be changed.
                        photo.post(new Runnable() {
                            @Override
                            public void run() {
                                photo.setImageBitmap(bitmap);
                            }
                        });
                    }
                }
            }
        });
    }
}
