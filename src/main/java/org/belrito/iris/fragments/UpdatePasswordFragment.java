/*
 * Inflates a form with the current and new password fields and a styled button. The button checks
 * only that the new password is not empty, then sends both values as a JSON body to the "password"
 * call of the ApiClient on an IO thread. The answer comes back on the main thread: success stores
 * the new password and closes the dialog, and any error is logged and shown on the
 * current-password field.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.belrito.android.common.util.ViewStyler;
import com.belrito.android.logging.AppLogger;
import com.redcentric.connect_mobile.R;

import org.belrito.iris.http.ApiClient;
import org.belrito.iris.util.Preferences;
import org.json.JSONObject;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Changes the user's password, shown as a dialog: the current and the new password go to the server, which
 * checks the current one. On success the session goes on with the new password; a refusal is shown on the
 * current password's field.
 */
public class UpdatePasswordFragment extends DialogFragment {
    public static final String TAG = "UpdatePasswordFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_update_password, container, false);
        EditText current = view.findViewById(R.id.update_password_current);
        EditText password = view.findViewById(R.id.update_password_new);
        Button change = view.findViewById(R.id.update_password_change);
        // The change button gets the shared styling before its click handler is set.
        ViewStyler.styleButton(requireContext(), change);
        change.setOnClickListener(v -> {
            String newPassword = password.getText().toString();
            // Only the new password is checked here; an empty current password is still sent, and
            // the server's answer decides.
            if (newPassword.isEmpty()) {
                password.setError(getString(R.string.login_field_required));
                return;
            }
            // fromCallable runs the call only when subscribed, and subscribeOn moves it to the IO
            // scheduler, so the network request stays off the main thread.
            Observable.fromCallable(() -> ApiClient.getInstance().call("password", new JSONObject()
                    .put("currentPassword", current.getText().toString()).put("newPassword", newPassword).toString()))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(answer -> {
                        // The stored password is replaced under ApiClient.KEY_PASSWORD, so later
                        // requests that read it use the new value.
                        Preferences.putString(ApiClient.KEY_PASSWORD, newPassword);
                        // Closing may come after the state was saved, since the answer arrives
                        // later; allowing state loss keeps that from throwing.
                        dismissAllowingStateLoss();
                    }, e -> {
                        AppLogger.error(TAG, "Password not changed", e);
                        // Every error, a failed connection included, shows the same refused
                        // message on the current password's field.
                        current.setError(getString(R.string.update_password_refused));
                    });
        });
        return view;
    }
}
