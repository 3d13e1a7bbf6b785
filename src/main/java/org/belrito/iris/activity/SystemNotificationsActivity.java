package org.belrito.iris.activity;

import androidx.appcompat.app.AppCompatActivity;

/** The list of system notifications; started for a result carrying the chosen notification's "id". */
public class SystemNotificationsActivity extends AppCompatActivity {
}
