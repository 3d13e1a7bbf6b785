package org.belrito.iris.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.redcentric.connect_mobile.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BottomSheetMenuDialogTest {

    private Activity activity;
    private final List<String> events = new ArrayList<>();
    private BottomSheetMenuDialog dialog;

    @Before
    public void showMenu() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Menu menu = new PopupMenu(activity, new View(activity)).getMenu();
        menu.add(0, 1, 0, "Call").setIcon(new ColorDrawable(0xFF000000));
        menu.add(0, 2, 1, "Delete").setEnabled(false);
        dialog = new BottomSheetMenuDialog(activity, menu, false, new BottomSheetMenuDialog.BottomSheetMenuListener() {
            @Override
            public void onDismissed() {
                events.add("dismissed");
            }

            @Override
            public void onItemSelected(MenuItem item) {
                events.add("selected " + item.getTitle());
            }
        });
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int position) {
        RecyclerView list = dialog.findViewById(R.id.bottom_sheet_recycler_view);
        return list.getLayoutManager().findViewByPosition(position);
    }

    @Test
    public void tappingRowDismissesAndReportsItem() {
        View call = row(0);
        assertEquals("Call", ((TextView) call.findViewById(R.id.textView)).getText().toString());
        assertNotNull(((ImageView) call.findViewById(R.id.imageView)).getDrawable());

        call.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertEquals(List.of("selected Call", "dismissed"), events);
    }

    @Test
    public void disabledRowIsDimmedAndCancelReportsDismissal() {
        View delete = row(1);
        TextView title = delete.findViewById(R.id.textView);
        assertFalse(delete.isEnabled());
        assertEquals(activity.getColor(R.color.DimmedText), title.getCurrentTextColor());
        assertEquals(activity.getColor(R.color.PrimaryContentText),
                ((TextView) row(0).findViewById(R.id.textView)).getCurrentTextColor());

        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("dismissed"), events);
    }
}
