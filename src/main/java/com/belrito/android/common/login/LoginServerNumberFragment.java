package com.belrito.android.common.login;

import androidx.fragment.app.Fragment;

/**
 * The server and number form of the login screens; its host is told when the user continues.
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
}
