package org.belrito.iris.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

import com.belrito.android.logging.AppLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * App-wide helpers around the application context, which the application sets at start.
 */
public class AppUtils {

    private static final String TAG = "AppUtils";
    private static Context appContext;

    public static void setAppContext(Context context) {
        appContext = context.getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    public static void tintDrawable(Drawable drawable, int colorId) {
        DrawableCompat.setTint(drawable, BrandingUtils.resolveColor(appContext, colorId));
    }

    public static String getFilesPath() {
        return appContext.getFilesDir().getAbsolutePath();
    }

    public static void createDirectory(String base, String name) {
        new File(base, name).mkdirs();
    }

    /**
     * Reads the stream to its end and closes it; on a read error it returns what was read so far.
     */
    public static byte[] readBytes(InputStream inputStream) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            int n;
            while ((n = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            inputStream.close();
        } catch (IOException e) {
            AppLogger.error(TAG, e.getMessage(), e);
        }
        return out.toByteArray();
    }
}
