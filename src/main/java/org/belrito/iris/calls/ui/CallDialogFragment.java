/*
 * Builds the call screen in code as a vertical column: the current call's number, then one button
 * per action, each of which hands off to the hosting home screen activity. The call is read from
 * the shared app session once, when the view is made. Closing the dialog tells the session to go
 * back to the home screen.
 */
package org.belrito.iris.calls.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.belrito.android.common.calls.Call;
import com.redcentric.connect_mobile.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.session.AppSession;

/**
 * The call screen shown as a dialog (tag "calldialogfragment"): the current call's number and what the user can
 * do during it (a new call, transfer, conference, its participants, voicemail, the call history).
 */
public class CallDialogFragment extends DialogFragment {
    public static final String TAG = "calldialogfragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout screen = new LinearLayout(inflater.getContext());
        screen.setOrientation(LinearLayout.VERTICAL);
        Call call = AppSession.getInstance().getCurrentCall();
        TextView number = new TextView(inflater.getContext());
        // With no current call the number line is blank, but the buttons are still added.
        number.setText(call != null ? call.getNumber() : "");
        screen.addView(number);
        // The cast requires the dialog to be shown from HomeScreenActivity; any other host throws
        // ClassCastException here.
        HomeScreenActivity home = (HomeScreenActivity) requireActivity();
        addButton(screen, R.string.new_call, home::requestNewSipCall);
        addButton(screen, R.string.transfer_call, home::requestSipTransfer);
        addButton(screen, R.string.conference, home::requestSipConference);
        // Uses the call captured above, so the participants opened are those of the call that was
        // current when the screen was built.
        addButton(screen, R.string.participants, () -> home.openConferenceParticipants(call.getRemoteContactInfosList()));
        addButton(screen, R.string.menu_title_voicemail, home::onVoicemailRequested);
        addButton(screen, R.string.menu_title_call_history, home::showCallLogTab);
        return screen;
    }

    private void addButton(LinearLayout screen, int text, Runnable action) {
        Button button = new Button(screen.getContext());
        button.setText(text);
        // The listener ignores the clicked view and just runs the given action.
        button.setOnClickListener(v -> action.run());
        screen.addView(button);
    }

    /** Closed (back, or another screen takes its place): the home screen shows; the call goes on. */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after the fragment's own dismiss handling, on every way the dialog closes.
        AppSession.getInstance().returnToHome();
    }
}
