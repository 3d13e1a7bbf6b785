package org.belrito.iris.activity;

import static org.junit.Assert.assertNotNull;

import androidx.drawerlayout.widget.DrawerLayout;

import com.redcentric.connect_mobile.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenActivityTest {

    @After
    public void tearDown() {
        HomeScreenBackgroundJobsTest.destroyStarted();
    }

    @Test
    public void createsTheScreenWithItsLayout() {
        HomeScreenActivity activity = HomeScreenBackgroundJobsTest.started(Robolectric.buildActivity(HomeScreenActivity.class).setup()).get();
        DrawerLayout drawer = activity.findViewById(R.id.DrawerLayout);
        assertNotNull(drawer);
    }
}
