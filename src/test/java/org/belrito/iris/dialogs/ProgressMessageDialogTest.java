package org.belrito.iris.dialogs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.redcentric.connect_mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProgressMessageDialogTest {

    private TextView show(String message) {
        ProgressMessageDialog dialog = new ProgressMessageDialog(Robolectric.buildActivity(Activity.class).setup().get());
        if (message != null) {
            dialog.setMessage(message);
        }
        dialog.show();
        return dialog.findViewById(R.id.progressMessage);
    }

    @Test
    public void showsStoredMessage() {
        TextView text = show("Signing in...");
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals("Signing in...", text.getText().toString());
    }

    @Test
    public void hidesTextWithoutMessage() {
        assertEquals(View.GONE, show(null).getVisibility());
        assertEquals(View.GONE, show("").getVisibility());
    }
}
