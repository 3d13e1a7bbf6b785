package com.belrito.android.common.login;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The login screen.
 */
public class LoginActivity extends AppCompatActivity
{
}
