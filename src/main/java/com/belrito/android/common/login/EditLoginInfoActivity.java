/*
 * Lets the user edit the login server entry, then fetches and filters the SSO list on a worker
 * thread and hands it to LoginActivity in edit mode. The server number form calls onContinue,
 * which swaps the form for a loading view and starts SsoFetchThread. When SSO is enabled and login
 * is not editable, the form is skipped and the fetch starts at once from onCreate. The loading
 * view's cancel button and onDestroy stop the thread through ssoThread, whose cancel flag keeps it
 * from opening LoginActivity.
 */
package com.belrito.android.common.login;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.belrito.android.common.app.AppConfig;
import com.belrito.android.common.resources.R;
import com.belrito.android.common.util.IntentUtils;
import com.belrito.android.common.util.LoginUtils;
import com.belrito.android.common.util.SsoUtils;
import com.belrito.android.common.util.ViewStyler;
import com.belrito.android.xsilibrary.sso.SsoEntry;

import java.util.ArrayList;

public class EditLoginInfoActivity extends AppCompatActivity implements LoginServerNumberFragment.Listener
{
    private View                                 serverNumberView;
    private Button                               editCancelButton;
    private View                                 loadingView;

    /**
     * Filled by SsoFetchThread, which clears it first, and sent as the EXTRA_SSO_LIST extra; the
     * activity passes this same list to each new thread.
     */
    private ArrayList<SsoEntry> ssoList = new ArrayList<>();
    /**
     * Latest fetch thread; null before the first fetch and after the cancel button has stopped it.
     */
    private SsoFetchThread                       ssoThread;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout picks it up.
        LoginUtils.applyTheme(this, AppConfig.getInstance().getBranding().getThemeResId(this));
        if (AppConfig.getInstance().isSecureScreen())
        {
            // FLAG_SECURE keeps the window out of screenshots and non-secure displays when the
            // configuration asks for a secure screen.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.login_edit_info_layout);

        int loginScreenMargin = getApplicationContext().getResources()
                .getDimensionPixelSize(R.dimen.loginscreen_start_end_margin);
        LinearLayout.LayoutParams lp;
        // Tablets may rotate and cap the form at login_screen_max_width; phones stay portrait and
        // fill the width. Both get the same start and end margins and are centred.
        if (AppConfig.getInstance().isTablet())
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            lp = new LinearLayout.LayoutParams(
                    getResources().getDimensionPixelOffset(R.dimen.login_screen_max_width),
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        else
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        lp.setMarginStart(loginScreenMargin);
        lp.setMarginEnd(loginScreenMargin);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        // One LayoutParams object sizes both the form panel and the loading panel, so they line up
        // when one replaces the other.
        findViewById(R.id.login_server_number_inner_layout).setLayoutParams(lp);
        findViewById(R.id.login_loading_inner_layout).setLayoutParams(lp);

        serverNumberView = findViewById(R.id.login_server_number_fragment);

        Button continueButton = serverNumberView.findViewById(R.id.login_continue);
        // The shared login form's continue button is relabelled to save, and its cancel button,
        // shown here, simply leaves the screen.
        continueButton.setText(R.string.login_save);

        editCancelButton = serverNumberView.findViewById(R.id.login_edit_cancel);
        editCancelButton.setVisibility(View.VISIBLE);
        editCancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
        ViewStyler.styleButton(this, editCancelButton);

        loadingView = findViewById(R.id.login_loading_layout);
        // Decides whether the form or the loading view is shown first; for managed SSO this
        // already starts the fetch.
        updateVisibility();
    }

    /**
     * Called by the server number form when the user saves; hasServerChange is passed on to
     * LoginActivity as EXTRA_HAS_SERVER_CHANGE.
     */
    @Override
    public void onContinue(boolean hasServerChange)
    {
        showLoading(hasServerChange);
    }

    private void updateVisibility()
    {
        // A login that is not editable marks a managed application; with SSO enabled there is
        // nothing to edit, so the fetch runs straight away with hasServerChange false.
        boolean isManagedApplication = !AppConfig.getInstance().isLoginEditable();
        if (LoginUtils.isSsoEnabled() && isManagedApplication)
        {
            showLoading(false);
        }
        else
        {
            serverNumberView.setVisibility(View.VISIBLE);
            editCancelButton.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the form with the progress view, restyles it, wires its cancel button, and starts a
     * fresh SsoFetchThread over the shared ssoList.
     */
    private void showLoading(boolean hasServerChange)
    {
        serverNumberView.setVisibility(View.GONE);
        editCancelButton.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        ViewStyler.styleProgressBar(this, loadingView.findViewById(R.id.login_loading_progressbar));

        Button cancelButton = loadingView.findViewById(R.id.login_cancel);
        ViewStyler.styleButton(this, cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Cancelling only sets the thread's flag; a fetch already in progress carries on,
                // but its result is dropped.
                if (ssoThread != null)
                {
                    ssoThread.cancel();
                    ssoThread = null;
                }

                boolean isManagedApplication = !AppConfig.getInstance().isLoginEditable();
                // In the managed SSO case there is no form to return to, so cancel leaves the
                // screen; otherwise the form is shown again.
                if (LoginUtils.isSsoEnabled() && isManagedApplication)
                {
                    onBackPressed();
                }
                else
                {
                    updateVisibility();
                }
            }
        });

        ssoThread = new SsoFetchThread(this, ssoList, hasServerChange);
        ssoThread.start();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // A screen left while the fetch runs opens no login screen afterwards.
        if (ssoThread != null)
        {
            ssoThread.cancel();
        }
    }

    /**
     * Inner, non-static class so that run can call the activity's startActivity and finish.
     */
    private class SsoFetchThread extends Thread
    {
        private ArrayList<SsoEntry> ssoList;
        /**
         * volatile so that a cancel set on the UI thread is seen by the worker's checks.
         */
        private volatile boolean cancelled;
        private Activity activity;
        private final boolean hasServerChange;

        SsoFetchThread(@NonNull Activity activity, @NonNull ArrayList<SsoEntry> ssoList, boolean hasServerChange)
        {
            super("getSsoThread");
            this.activity = activity;
            this.ssoList = ssoList;
            this.hasServerChange = hasServerChange;
        }

        public void cancel()
        {
            cancelled = true;
        }

        @Override
        public void run()
        {
            // Clears the list the activity shares before refilling it.
            ssoList.clear();
            ArrayList<SsoEntry> ssoListTemp = LoginUtils.getSsoList(activity);
            // Checked after the fetch returns and again just before navigation, so a cancel at
            // either point stops LoginActivity from opening; a cancel does not interrupt
            // getSsoList itself.
            if (cancelled)
            {
                return;
            }
            ssoList.addAll(SsoUtils.filterSsoList(activity, ssoListTemp));

            Intent intent = IntentUtils.createIntent(activity, LoginActivity.class);
            intent.setAction(LoginActivity.ACTION_EDIT_LOGIN_INFO);
            intent.putExtra(LoginActivity.EXTRA_SSO_LIST, ssoList);
            intent.putExtra(LoginActivity.EXTRA_HAS_SERVER_CHANGE, hasServerChange);

            if (cancelled)
            {
                return;
            }

            // finish removes this screen, so going back from LoginActivity does not return here.
            startActivity(intent);
            finish();
        }
    }
}
