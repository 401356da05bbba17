/*
 * Form for editing or creating a profile. It fills seven text fields from the given profile, if
 * there is one. On save it builds a fresh UserProfile from the fields and sends it to saveProfile
 * when newProfile is set, or to updateProfile otherwise. The profile, listener and flag are fixed
 * at construction, and the save click reads them later.
 */
package chat.adultos.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import chat.adultos.R;
import chat.adultos.core.ProfileActionListener;
import chat.adultos.model.UserProfile;

public class EditProfileFragment extends Fragment {

    private final ProfileActionListener listener;
    private final UserProfile profile;
    private final boolean newProfile;

    public EditProfileFragment(Context context, ProfileActionListener listener, UserProfile profile, boolean newProfile) {
        this.listener = listener;
        this.profile = profile;
        this.newProfile = newProfile;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_profile, container, false);
        final EditText country = view.findViewById(R.id.edit_country);
        final EditText city = view.findViewById(R.id.edit_city);
        final EditText sex = view.findViewById(R.id.edit_sex);
        final EditText age = view.findViewById(R.id.edit_age);
        final EditText status = view.findViewById(R.id.edit_status);
        final EditText phrase = view.findViewById(R.id.edit_phrase);
        final EditText emoticon = view.findViewById(R.id.edit_emoticon);
        // With no profile, as for a brand-new account, the fields start empty.
        if (profile != null) {
            country.setText(profile.getCountry());
            city.setText(profile.getCity());
            sex.setText(profile.getSex());
            age.setText(profile.getAge());
            status.setText(profile.getStatus());
            phrase.setText(profile.getPhrase());
            emoticon.setText(profile.getEmoticon());
        }
        view.findViewById(R.id.edit_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only seven fields come from the form. Nick, photo and condition are carried over
                // from the current profile. Without a profile they become null, "" and null.
                UserProfile edited = new UserProfile(profile != null ? profile.getNick() : null,
                        country.getText().toString(), city.getText().toString(), sex.getText().toString(),
                        age.getText().toString(), profile != null ? profile.getPhoto() : "",
                        status.getText().toString(), phrase.getText().toString(), emoticon.getText().toString(),
                        profile != null ? profile.getCondition() : null);
                // The same form serves both cases. The newProfile flag alone decides which
                // listener method gets the result.
                if (newProfile) {
                    listener.saveProfile(edited);
                } else {
                    listener.updateProfile(edited);
                }
            }
        });
        return view;
    }
}
