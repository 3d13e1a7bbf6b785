/*
 * Reads the notifications from NotificationManager2 once in onCreate, shows their titles in a
 * ListView built in code, and on a tap puts that entry's type under the "id" extra with RESULT_OK,
 * then closes.
 */
package org.belrito.iris.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import org.belrito.iris.datamodel.Conversation2;
import org.belrito.iris.managers.NotificationManager2;

import java.util.ArrayList;
import java.util.List;

/** The list of the notifications the app holds; a tap returns the chosen one's "id" (its type) as the result. */
public class SystemNotificationsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Titles and the click lookup both index this one list, so row n always maps to
        // notifications.get(n).
        List<Conversation2> notifications = NotificationManager2.getInstance().getNotifications();
        List<String> titles = new ArrayList<>();
        for (Conversation2 notification : notifications) {
            titles.add(notification.getTitle());
        }
        // No layout is inflated: this ListView is the whole screen content.
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener((parent, row, position, id) -> {
            setResult(RESULT_OK, new Intent().putExtra("id", notifications.get(position).getType()));
            finish();
        });
        setContentView(list);
    }
}
