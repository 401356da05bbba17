/*
 * Security screen with two password fields and an active switch. The change button passes both
 * passwords to changePassword without comparing them, and flipping the switch asks the listener to
 * confirm the new status.
 */
package chat.adultos.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import chat.adultos.R;
import chat.adultos.core.ProfileActionListener;
import chat.adultos.model.UserProfile;

public class SecurityFragment extends Fragment {

    private final ProfileActionListener listener;
    private final UserProfile profile;

    public SecurityFragment(Context context, ProfileActionListener listener, UserProfile profile) {
        this.listener = listener;
        this.profile = profile;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_security, container, false);
        final EditText password1 = view.findViewById(R.id.security_pass1);
        final EditText password2 = view.findViewById(R.id.security_pass2);
        view.findViewById(R.id.security_change).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both entries go out as typed. Checking that they match and are not empty is left
                // to the listener.
                listener.changePassword(password1.getText().toString(), password2.getText().toString());
            }
        });
        CompoundButton active = view.findViewById(R.id.security_status);
        // The switch starts on only when the condition equals "usuario", ignoring case. "off", any
        // other value and null all start it off.
        active.setChecked("usuario".equalsIgnoreCase(profile.getCondition()));
        // The listener is attached after setChecked, so setting the starting state does not fire
        // confirmStatusChange. Only a later flip by the user does.
        active.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                listener.confirmStatusChange(checked);
            }
        });
        return view;
    }
}
