/*
 * Fills the form from storage, then on continue checks all three fields, stores them through
 * Preferences under ApiClient's keys and calls the host's onContinue. The host activity must
 * implement Listener, or the cast throws ClassCastException.
 */
package com.belrito.android.common.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.belrito.android.common.resources.R;

import org.belrito.iris.http.ApiClient;
import org.belrito.iris.util.Preferences;

/**
 * The server and number form of the login screens; its host is told when the user continues.
 * Continue stores the server address, the user (or number) and the password where the login reads them; it
 * refuses an empty field on the field.
 */
public class LoginServerNumberFragment extends Fragment
{
    /**
     * The host of the form.
     */
    public interface Listener
    {
        void onContinue(boolean hasServerChange);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.login_server_number, container, false);
        EditText server = view.findViewById(R.id.login_server);
        EditText user = view.findViewById(R.id.login_user);
        EditText password = view.findViewById(R.id.login_password);
        // Server and user are refilled from storage, and a null value leaves the field empty; the
        // password is never refilled, so it must be typed each time.
        server.setText(Preferences.getString(ApiClient.KEY_SERVER, null));
        user.setText(Preferences.getString(ApiClient.KEY_USER, null));
        view.findViewById(R.id.login_continue).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // An empty field is refused on the field itself, and nothing is stored.
                for (EditText field : new EditText[] {server, user, password})
                {
                    // Only the first empty field, in the order server, user, password, gets an
                    // error. A value made only of spaces counts as empty.
                    if (field.getText().toString().trim().isEmpty())
                    {
                        field.setError(getString(R.string.login_field_required));
                        return;
                    }
                }
                String serverText = server.getText().toString().trim();
                // This must be computed before the write below, or it would always be false. With
                // no stored server, the default "" makes any first entry count as a change.
                boolean hasServerChange = !serverText.equals(Preferences.getString(ApiClient.KEY_SERVER, ""));
                Preferences.putString(ApiClient.KEY_SERVER, serverText);
                Preferences.putString(ApiClient.KEY_USER, user.getText().toString().trim());
                // The password is stored untrimmed, unlike server and user, so leading or trailing
                // spaces stay part of it.
                Preferences.putString(ApiClient.KEY_PASSWORD, password.getText().toString());
                ((Listener) requireActivity()).onContinue(hasServerChange);
            }
        });
        return view;
    }
}
