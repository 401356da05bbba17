/*
 * Login form that sends the typed nick and password straight to the host activity's login method,
 * as plain strings with no checks here.
 */
package chat.adultos.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import chat.adultos.R;
import chat.adultos.core.ProfileActionListener;

public class LoginFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        final EditText nick = view.findViewById(R.id.login_nick);
        final EditText password = view.findViewById(R.id.login_password);
        // The host activity must implement ProfileActionListener, because the click casts
        // getActivity() to it. Empty values are sent on as they are.
        view.findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ProfileActionListener) getActivity()).login(nick.getText().toString(), password.getText().toString());
            }
        });
        return view;
    }
}
