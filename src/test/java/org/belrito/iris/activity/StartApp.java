/*
 * Starts the stub server, stores a signed-in user's server, name and password in Preferences, then
 * builds the activity the package's launcher intent names. It pumps the main looper until
 * UserSession reports login state 5, then a little longer, and draws the window's decor view into
 * a PNG. Finally it prints the activity's name, the login state and every visible text, by walking
 * the view tree with printTexts.
 */
package org.belrito.iris.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.belrito.iris.http.ApiClient;
import org.belrito.iris.managers.UserSession;
import org.belrito.iris.util.Preferences;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

/**
 * The app's start (README): the stand-in server runs, a returning user's session is stored, and the
 * launcher's activity starts as a tap on the app icon would. Writes target/start.png and prints the texts.
 * Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer stub = StubServer.start();
        // These are written before the activity is built, so the start finds a session already
        // stored, as a returning user's would be.
        Preferences.putString(ApiClient.KEY_SERVER, stub.url());
        Preferences.putString(ApiClient.KEY_USER, "alice");
        Preferences.putString(ApiClient.KEY_PASSWORD, "secret");
        Preferences.putBoolean(ApiClient.KEY_LOGGED_IN, true);

        Context context = RuntimeEnvironment.getApplication();
        // This resolves the manifest's launcher entry rather than naming an activity class, so the
        // test follows whichever activity the icon opens.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // The loop runs at most 200 rounds of 25 ms, about 5 s, and stops early once the state is
        // 5. It does not fail if state 5 never comes; the printed state shows what was reached.
        for (int i = 0; i < 200 && UserSession.getInstance().getLoginState() != 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // About 0.5 s more of looper rounds lets work posted after the state change run, so the
        // drawing shows its result.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; NATIVE graphics mode makes the draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // This is a relative path, resolved against the working directory, which is the project
        // folder when run through Maven.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName() + ", login state "
                + UserSession.getInstance().getLoginState() + ", written to " + png.getAbsolutePath());
        printTexts(root);
        stub.stop();
    }

    /**
     * Walks the tree depth first. It prints only TextViews (including subclasses such as buttons)
     * that are shown and non-empty. isShown also checks ancestors, so a hidden group's children
     * print nothing even though they are visited.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
