/*
 * Applies server-supplied branding across the app. It keeps colour and text overrides in static
 * maps, recolours drawables and state lists for views, and fetches a logo from a branding URL and
 * caches it on disk. applyBranding turns the response stored by setBranding into the two override
 * maps and then calls setBaseUrl, which starts a logo fetch. Later calls to getBrandedColor and
 * resolveText read those maps and fall back to app resources when a key is absent. Logo display
 * checks the on-disk cache first; otherwise it posts a Glide download to the main thread, which
 * shows the bitmap and writes it as a PNG on a worker thread.
 */
package org.belrito.iris.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.belrito.android.logging.AppLogger;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.redcentric.connect_mobile.R;

import org.belrito.iris.http.ApiClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class BrandingUtils {

    private static final String TAG = "BrandingUtils";
    /**
     * Maps a color resource id to the ARGB value that replaces it. It is filled by applyBranding
     * and read by getBrandedColor.
     */
    private static Map<Integer, Integer> colorOverrides = new HashMap<>();
    /**
     * Keyed by override name, then by language code, giving the replacement text.
     */
    private static Map<String, Map<String, String>> textOverrides = new HashMap<>();
    /**
     * Holds the response given to setBranding. While it is null, applyBranding does nothing and
     * the endpoint getters fall back to stored preferences.
     */
    private static DynamicBrandingResponse brandingResponse;
    /**
     * Root directory for cached images. loadLogo and deleteLogoFile set it lazily from
     * AppUtils.getFilesPath when it is null.
     */
    public static String cacheDir;
    /**
     * A null or empty value means no remote logo: loadLogo and loadInfoPage then use the bundled
     * resources.
     */
    public static String brandingBaseUrl;
    /**
     * Images are cached in this subfolder of cacheDir.
     */
    public static String imagesFolder = "/Images/";

    /**
     * Stores the given map by reference, not a copy, so clearColorOverrides later clears the
     * caller's map too.
     */
    public static void setColorOverrides(Map<Integer, Integer> overrides) {
        colorOverrides = overrides;
    }

    /**
     * Expects a leading '#', which is dropped unchecked. For "#3366CC" the six digits parse to
     * 0x3366CC, and because the length is at most 6 the opaque alpha 0xFF000000 is added, giving
     * 0xFF3366CC. For an eight-digit value such as "#80FF0000", the long is narrowed to int and
     * keeps its own alpha of 0x80. Null or empty input returns -1.
     */
    public static int parseHexColor(String hexColor) {
        int color = -1;
        if (!TextUtils.isEmpty(hexColor)) {
            hexColor = hexColor.substring(1);
            color = (int) Long.parseLong(hexColor, 16);
            if (hexColor.length() <= 6) {
                color += 0xff000000;
            }
        }

        return color;
    }

    /**
     * An override value is returned as stored. Otherwise the app's color resource is resolved for
     * the context's theme.
     */
    public static int getBrandedColor(Context context, int colorId) {
        if (colorOverrides.containsKey(colorId)) {
            return colorOverrides.get(colorId);
        } else {
            return ContextCompat.getColor(context, colorId);
        }
    }

    public static void setTextOverrides(Map<String, Map<String, String>> overrides) {
        textOverrides = overrides;
    }

    /**
     * Only one string id has an override, under a single fixed key. The current language wins,
     * then English, and empty strings count as absent. Any other id, or a missing or empty
     * override, returns the app resource.
     */
    public static String resolveText(Context context, int stringId) {
        String overrideText;
        if (stringId == R.string.broadworks_anywhere && textOverrides.containsKey("BroadWorks Anywhere")) {
            String currentLang = AppUtils.getLanguageCode();
            overrideText = textOverrides.get("BroadWorks Anywhere").get(currentLang);
            if (!TextUtils.isEmpty(overrideText)) {
                return overrideText;
            }

            String defaultText = textOverrides.get("BroadWorks Anywhere").get("en");
            if (!TextUtils.isEmpty(defaultText)) {
                return defaultText;
            }
        }
        return context.getResources().getString(stringId);
    }

    /**
     * ColorStateList uses the first state set that matches, so the disabled entry comes first. A
     * disabled switch keeps disabled colours even when checked; the empty set catches every
     * remaining unchecked, enabled state.
     */
    public static void tintSwitch(SwitchCompat switchView, int colorChecked) {
        int colorSymbolicGray = getBrandedColor(AppUtils.getAppContext(), R.color.SymbolicGray);
        // The disabled thumb is SymbolicGray blended 90% toward white, with its alpha cut to 30%.
        // For an opaque gray that gives alpha round(255 × 0.3) = 77.
        ColorStateList thumbColors = new ColorStateList
                (new int[][]{{-android.R.attr.state_enabled}, {android.R.attr.state_checked}, {}},
                new int[]{createColorWithOpacity(blendWithWhite(colorSymbolicGray, 0.9f), 0.3f), colorChecked, blendWithWhite(colorSymbolicGray, 0.9f)});

        // The track colours are lighter than the thumb: gray or the checked colour blended 70%
        // toward white, and plain gray when unchecked.
        ColorStateList trackColors = new ColorStateList
                (new int[][]{{-android.R.attr.state_enabled}, {android.R.attr.state_checked}, {}},
                new int[]{blendWithWhite(colorSymbolicGray, 0.7f), blendWithWhite(colorChecked, 0.7f), colorSymbolicGray});

        switchView.setThumbTintList(thumbColors);
        switchView.setTrackTintList(trackColors);
    }

    /**
     * Scales the colour's existing alpha rather than replacing it; 255 × 0.5 rounds to 128.
     */
    public static int createColorWithOpacity(int color, float opacity) {
        return Color.argb(Math.round(Color.alpha(color) * opacity), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Replaces the alpha of base with a percentage read from an integer resource, capped at 100.
     * With 50, the alpha is (int)(50 × 2.55f) = 127. The RGB channels of base are kept.
     */
    public static int applyOpacityPercent(Context context, int percentId, int base) {
        int percent = Math.min(context.getResources().getInteger(percentId), 100);
        return Color.argb((int) (percent * 2.55f), Color.red(base), Color.green(base), Color.blue(base));
    }

    /**
     * Each channel moves linearly toward 255 by fraction f: channel × (1 − f) / 255 + f, scaled
     * back up and truncated. With f = 0.7, a channel of 100 becomes (0.1176 + 0.7) × 255 ≈ 208.
     * Alpha is unchanged.
     */
    public static int blendWithWhite(int c, float f) {
        float c1 = 1.0f - f;
        float tempRed = (Color.red(c) * c1) / 255f + f;
        float tempGreen = (Color.green(c) * c1) / 255f + f;
        float tempBlue = (Color.blue(c) * c1) / 255f + f;
        int red = (int) (tempRed * 255f);
        int green = (int) (tempGreen * 255f);
        int blue = (int) (tempBlue * 255f);
        int a = Color.alpha(c);
        return Color.argb(a, red, green, blue);
    }

    /**
     * Multiplies each channel by amount and rounds. With 0.85, a channel of 200 becomes 170.
     * Factors above 1 lighten instead, and the results are capped at 255. Alpha is kept.
     */
    public static int darken(int color, float amount) {
        int a = Color.alpha(color);
        int r = Math.round(Color.red(color) * amount);
        int g = Math.round(Color.green(color) * amount);
        int b = Math.round(Color.blue(color) * amount);

        return Color.argb(a, Math.min(r, 255), Math.min(g, 255), Math.min(b, 255));
    }

    public static void applyViewBackground(Context context, View view) {
        applyDrawableColors(context, view.getBackground(), R.color.selector_color, R.color.AvatarBackground);
    }

    /**
     * mutate() gives this button's background its own constant state. Without it, the recolouring
     * below would change every drawable loaded from the same resource.
     */
    public static void applyButtonBackground(Context context, Button button) {
        Drawable background = button.getBackground();
        background.mutate();

        // The stroke uses AvatarBackground, and child 1 of the state list gets selector_color.
        applyStateColors(context, background, R.color.ContentBackground, R.color.AvatarBackground, R.color.AvatarBackground, R.color.selector_color);
    }

    public static void applyPrimaryButtonBackground(Context context, Button button) {
        applyDrawableColors(context, button.getBackground(), R.color.PrimaryButtonReverse, R.color.PrimaryButton);
    }

    /**
     * The cast happens before the null check. A non-gradient background throws ClassCastException,
     * and only a null background is skipped.
     */
    public static void setGradientColor(Context context, View view, int colorId) {
        GradientDrawable background = (GradientDrawable) view.getBackground();
        if (background != null) {
            background.setColor(getBrandedColor(context, colorId));
        }
    }

    public static void applyDrawableColors(Context context, Drawable drawable, int solidColorId, int topColorId) {
        applyStateColors(context, drawable, solidColorId, topColorId, -1, -1);
    }

    /**
     * Backgrounds that are not GradientDrawable are left untouched, and a null button is ignored.
     */
    public static void applyPrimaryButtonColor(Context ctx, Button button) {
        if (button != null) {
            Drawable background = button.getBackground();
            if (background instanceof GradientDrawable) {
                GradientDrawable gradientDrawable = (GradientDrawable) background;
                gradientDrawable.setColor(getBrandedColor(ctx, R.color.PrimaryButton));
            }
        }
    }

    /**
     * Expects a DrawableContainer (such as a StateListDrawable) whose children are all
     * GradientDrawables; any other child type throws ClassCastException. The last child gets
     * topColorId. Child 1 gets secondChildColorId when that is not -1. Every other child gets
     * solidColorId. A strokeColorId of -1 means no stroke; otherwise each child gets a 1dp stroke.
     */
    public static void applyStateColors(Context context, Drawable drawable, int solidColorId, int topColorId, int strokeColorId, int secondChildColorId) {
        // The children are recoloured through the shared container state, so the change reaches
        // every drawable that shares that state.
        DrawableContainer.DrawableContainerState stateListState = (DrawableContainer.DrawableContainerState) drawable.getConstantState();
        if (stateListState != null) {
            int count = stateListState.getChildCount();
            Drawable[] children = stateListState.getChildren();
            for (int i = 0; i < count; i++) {
                GradientDrawable drawableState = (GradientDrawable) children[i];
                if (drawableState != null) {
                    // The last-child rule takes priority. With only two children and a
                    // secondChildColorId given, child 1 is also last and gets topColorId.
                    if (i == count - 1) {
                        drawableState.setColor(getBrandedColor(context, topColorId));
                    } else {
                        if (secondChildColorId != -1 && i == 1) {
                            drawableState.setColor(getBrandedColor(context, secondChildColorId));
                        } else {
                            drawableState.setColor(getBrandedColor(context, solidColorId));
                        }
                    }

                    if (strokeColorId != -1) {
                        int strokeColor = getBrandedColor(context, strokeColorId);
                        // The stroke is 1dp converted with the system display density; at density
                        // 3.0 it is 3 pixels wide.
                        drawableState.setStroke((int) (1.0f * Resources.getSystem().getDisplayMetrics().density), strokeColor);
                    }
                }
            }
        }
    }

    /**
     * Passes the view's current drawable and the colour id on to AppUtils.tintDrawable.
     */
    public static void tintImage(ImageView imageView, int colorId) {
        AppUtils.tintDrawable(imageView.getDrawable(), colorId);
    }

    /**
     * Works like applyStateColors but for ColorDrawable children, with no stroke and no special
     * second child. Here a null constant state is not checked before use.
     */
    public static void applyColorDrawableColors(Context context, Drawable drawable, int solidColorId, int topColorId) {
        DrawableContainer.DrawableContainerState stateListState = (DrawableContainer.DrawableContainerState) drawable.getConstantState();
        int count = stateListState.getChildCount();
        Drawable[] children = stateListState.getChildren();
        for (int i = 0; i < count; i++) {
            ColorDrawable drawableState = (ColorDrawable) children[i];
            if (drawableState != null) {
                if (i == count - 1) {
                    drawableState.setColor(getBrandedColor(context, topColorId));
                } else {
                    drawableState.setColor(getBrandedColor(context, solidColorId));
                }
            }
        }
    }

    /**
     * Order of preference: the bundled drawable when no branding URL is set or the logo has no
     * cache name, then a cached file, then a download. The early returns happen only when
     * imageView is non-null. With a null view, as from setBaseUrl, the flow goes on to the cache
     * check and the download.
     */
    public static void loadLogo(Context context, ImageView imageView, int logoId) {
        if (BrandingUtils.cacheDir == null) {
            BrandingUtils.cacheDir = AppUtils.getFilesPath();
        }
        // Creates the images folder up front so that a later download has a place to write the
        // PNG.
        AppUtils.createDirectory(BrandingUtils.cacheDir, BrandingUtils.imagesFolder);
        if (TextUtils.isEmpty(BrandingUtils.brandingBaseUrl)) {
            if (imageView != null) {
                imageView.setImageDrawable(ContextCompat.getDrawable(context, logoId));
                return;
            }
        }

        String logoName = getLogoFileName(logoId);
        if (logoName == null) {
            if (imageView != null) {
                imageView.setImageDrawable(ContextCompat.getDrawable(context, logoId));
                return;
            }
        }
        File imagesDir = new File(cacheDir, imagesFolder);
        File file = new File(imagesDir, logoName);
        // A cached file is shown without contacting the server. Exceptions while decoding are
        // logged and the method falls through to a fresh download.
        if (file.exists()) {
            try {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
                return;
            } catch (Exception e) {
                AppLogger.error(TAG, e.getMessage(), e);
            }
        }

        postLogoLoad(context, logoName, imageView, logoId);
    }

    /**
     * Posts the download to the main looper, so Glide is started on the main thread even when this
     * is called from elsewhere.
     */
    public static void postLogoLoad(Context context, String logoName, ImageView imageView, int logoId) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> startLogoDownload(context, logoName, imageView, logoId));
    }

    private static void startLogoDownload(Context context, String logoName, ImageView imageView, int logoId) {
        downloadLogo(context, logoName, imageView, logoId, null);
    }

    /**
     * The optional callback r runs once the fetch has finished, whether it succeeded or failed. On
     * success it runs on the handler's thread after the file write is attempted. On failure it
     * runs directly inside onLoadFailed.
     */
    public static void downloadLogo(Context context, String logoName, ImageView imageView, int logoId, final Runnable r) {
        SimpleTarget target = new SimpleTarget<BitmapDrawable>() {
            @Override
            public void onResourceReady(final BitmapDrawable bitmapDrawable, Transition<? super BitmapDrawable> animation) {
                AppLogger.debug(TAG, "onResource ready");
                final Bitmap bitmap = bitmapDrawable.getBitmap();
                if (imageView != null) {
                    // The bitmap is shown before it is saved, so the user does not wait on disk
                    // I/O.
                    imageView.setImageBitmap(bitmap);
                }
                // A Handler created with no looper binds to the current thread's looper. It is
                // used below to bring the callback back from the worker thread.
                final Handler handler = new Handler();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final File imagesDir = new File(BrandingUtils.cacheDir, BrandingUtils.imagesFolder);
                        File file = new File(imagesDir, logoName);
                        // Any earlier copy is deleted so the new PNG fully replaces it.
                        if (file.exists()) {
                            file.delete();
                        }
                        try {
                            FileOutputStream out = new FileOutputStream(file);
                            // PNG is lossless, so the quality value of 100 has no effect on output
                            // size here.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            try {
                                out.flush();
                                out.close();
                            } catch (Exception e) {
                                AppLogger.error(TAG, e.getMessage(), e);
                            }
                        } catch (Exception e) {
                            AppLogger.error(TAG, e.getMessage(), e);
                        } finally {
                            // Placed in finally so the callback is posted whether the write
                            // succeeded or threw.
                            if (r != null) {
                                handler.post(r);
                            }
                        }
                    }
                }).start();
            }

            @Override
            public void onLoadFailed(Drawable drawable) {
                AppLogger.warn(TAG, "onLoadFailed: Glide error");
                if (imageView != null) {
                    // On failure the bundled resource is shown in place of the remote logo.
                    imageView.setImageDrawable(ContextCompat.getDrawable(context, logoId));
                }
                if (r != null) {
                    r.run();
                }
            }
        };

        // The URL has the form base + "logo-top-xhdpi.png?timestamp" followed by the current
        // milliseconds. The changing suffix makes each request URL distinct, so a response cached
        // under an earlier URL is not reused.
        String imageURL = BrandingUtils.brandingBaseUrl + logoName + "-" + getDensityBucket(context) + ".png?timestamp" + System.currentTimeMillis();
        AppLogger.debug(TAG, "Downloading logo image " + imageURL);
        try {
            Glide.with(context)
                    .load(imageURL)
                    .into(target);
        } catch (Exception e) {
            AppLogger.debug(TAG, "Glide Exception(Activity might be destroyed)");
            AppLogger.error(TAG, e.getMessage(), e);
        }
    }

    /**
     * Besides storing the URL, this prefetches the top logo into the disk cache; no view is
     * updated.
     */
    public static void setBaseUrl(final String baseUrl) {
        brandingBaseUrl = baseUrl;
        Context context = AppUtils.getAppContext();
        int logoId = R.drawable.logo_top;
        loadLogo(context, null, logoId);
    }

    /**
     * With no branding URL, the bundled info page is shown as is. The raw-resource base URL lets
     * relative references in the HTML resolve against the app's raw resources.
     */
    public static void loadInfoPage(WebView webView, Context context) {
        if (TextUtils.isEmpty(BrandingUtils.brandingBaseUrl)) {
            String infoHtml = readRawText(R.raw.info, context);
            webView.loadDataWithBaseURL("file:///android_res/raw/",
                    infoHtml,
                    "text/html",
                    null, null);
            return;
        }

        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);

        // This local variable shadows the static cacheDir and is always taken from
        // AppUtils.getFilesPath.
        String cacheDir = AppUtils.getFilesPath();
        File cacheFolder = new File(cacheDir, imagesFolder);
        File logoFile = new File(cacheFolder, "logo-top");
        String infoHtml = readRawText(R.raw.info, context);

        if (logoFile.exists()) {
            // Appends a script that points the page's first img element at the cached logo file. A
            // page without any img would make that script fail.
            String htmlWithLogo = infoHtml + "<script>document.getElementsByTagName('img')[0].src = 'file://" + logoFile.getAbsolutePath() + "';</script>";
            webView.loadDataWithBaseURL("file:///android_res/raw/",
                    htmlWithLogo,
                    null, null, null);
        } else {
            webView.loadDataWithBaseURL("file:///android_res/raw/",
                    infoHtml, null, null, null);
        }
    }

    /**
     * Reads the whole raw resource into memory and decodes it with the platform default charset,
     * which is UTF-8 on Android.
     */
    public static String readRawText(int resId, Context context) {
        String result = null;
        InputStream inputStream = context.getResources().openRawResource(resId);
        if (inputStream != null) {
            byte[] buffer = AppUtils.readBytes(inputStream);
            result = new String(buffer);
        }
        return result;
    }

    /**
     * Maps the display density to the lowest bucket it reaches. For example, 2.625 gives "xhdpi"
     * and 0.75 gives "ldpi". The name becomes part of the logo file requested from the server.
     */
    public static String getDensityBucket(Context context) {
        double density = context.getResources().getDisplayMetrics().density;
        if (density >= 4.0) {
            return "xxxhdpi";
        } else if (density >= 3.0) {
            return "xxhdpi";
        } else if (density >= 2.0) {
            return "xhdpi";
        } else if (density >= 1.5) {
            return "hdpi";
        } else if (density >= 1.0) {
            return "mdpi";
        }
        return "ldpi";
    }

    /**
     * Removes the cached copy of each known logo, so the next loadLogo downloads it again.
     * cacheDir is initialised the same way as in loadLogo.
     */
    public static void deleteLogoFile(Context context) {
        if (cacheDir == null) {
            cacheDir = AppUtils.getFilesPath();
        }
        int[] logoIds = new int[]{R.drawable.logo_top};
        for (int logoId : logoIds) {
            String logoName = getLogoFileName(logoId);
            File imagesDir = new File(cacheDir, imagesFolder);
            File logoFile = new File(imagesDir, logoName);
            if (logoFile.exists()) {
                logoFile.delete();
            }
        }
    }

    /**
     * setBranding must be called first; without a response, or with a response that has no
     * branding section, nothing changes. New maps are built here and swapped in whole, so readers
     * keep using the old maps until each setter runs.
     */
    public static void applyBranding(Context context) {
        if (brandingResponse != null && brandingResponse.getBranding() != null) {
            Map<Integer, Integer> colorOverrides = new HashMap<>();
            Map<String, Map<String, String>> textOverrides = new HashMap<>();
            for (DynamicBrandingResponse.Color color : brandingResponse.getBranding().getColors()) {
                // Colour entries are matched to resources by name. Names with no matching color
                // resource resolve to 0 and are skipped, as are empty hex values (opaque white
                // also parses to -1).
                int colorId = context.getResources().getIdentifier(color.getName(), "color", context.getPackageName());
                if (colorId != 0) {
                    int colorValue = parseHexColor(color.getHex());
                    if (!TextUtils.isEmpty(color.getHex())) {
                        colorOverrides.put(colorId, colorValue);
                    }
                }
            }
            // Derived defaults: when the server sets PrimaryBackground but not ChatPrimaryText or
            // SecondaryGradient, those take its value. Colours the server sets explicitly are
            // never replaced.
            if (colorOverrides.containsKey(R.color.PrimaryBackground)) {
                if (!colorOverrides.containsKey(R.color.ChatPrimaryText)) {
                    colorOverrides.put(R.color.ChatPrimaryText, colorOverrides.get(R.color.PrimaryBackground));
                }
                if (!colorOverrides.containsKey(R.color.SecondaryGradient)) {
                    colorOverrides.put(R.color.SecondaryGradient, colorOverrides.get(R.color.PrimaryBackground));
                }
            }
            // In the same way, PrimaryButton fills AccentText and MenuIcon when the server gives
            // no value for them.
            if (colorOverrides.containsKey(R.color.PrimaryButton)) {
                if (!colorOverrides.containsKey(R.color.AccentText)) {
                    colorOverrides.put(R.color.AccentText, colorOverrides.get(R.color.PrimaryButton));
                }
                if (!colorOverrides.containsKey(R.color.MenuIcon)) {
                    colorOverrides.put(R.color.MenuIcon, colorOverrides.get(R.color.PrimaryButton));
                }
            }
            setColorOverrides(colorOverrides);
            // Text entries are grouped by name, then by language. A later entry with the same name
            // and language replaces an earlier one.
            for (DynamicBrandingResponse.Text text : brandingResponse.getBranding().getText()) {
                Map<String, String> languageMap = textOverrides.get(text.getName());
                if (languageMap == null) {
                    languageMap = new HashMap<>();
                    textOverrides.put(text.getName(), languageMap);
                }
                languageMap.put(text.getLanguage(), text.getString());
            }
            setTextOverrides(textOverrides);
            DynamicBrandingResponse.Image image = brandingResponse.getBranding().getImages();
            String baseUrl = image != null ? image.getSrc() : null;
            // Stores the branding's paste and edit flag for the credential fields, passing in the
            // app's resource boolean as the argument.
            Preferences.putBoolean("secureInputText", brandingResponse.getBranding().isUsernameAndPasswordPasteEditActionEnabled(
                    context.getResources().getBoolean(R.bool.usernameAndPasswordPasteEditActionEnabled)));
            // Called last, after the overrides are in place. It stores the image base URL, which
            // may be null, and starts the logo prefetch.
            setBaseUrl(baseUrl);
        }
    }

    public static void setBranding(DynamicBrandingResponse branding) {
        brandingResponse = branding;
    }

    public static DynamicBrandingResponse getBranding() {
        return brandingResponse;
    }

    /**
     * Before any branding response is set, the server URL saved in preferences is used.
     */
    public static String getEndpointUrl() {
        if (brandingResponse == null) {
            return Preferences.getString(ApiClient.KEY_SERVER, null);
        } else {
            return brandingResponse.getXsiEndpointUrl();
        }
    }

    /**
     * Falls back to the stored action path in the same way as getEndpointUrl.
     */
    public static String getActionsPath() {
        if (brandingResponse == null) {
            return Preferences.getString("uAction", null);
        } else {
            return brandingResponse.getXsiActionsPath();
        }
    }

    /**
     * Unlike resolveText, this falls back to English only when the current language has no entry
     * at all; an empty string is returned as is. The context is not used. Returns null when the
     * key has no overrides.
     */
    public static String getTextOverride(Context context, String overrideKey) {
        String text = null;
        Map<String, String> overrides = textOverrides.get(overrideKey);
        if (overrides != null) {
            text = overrides.get(AppUtils.getLanguageCode());
            if (text == null) {
                text = overrides.get("en");
            }
        }
        return text;
    }

    /**
     * Clears the map in place, so getBrandedColor goes back to resource colours for every id.
     */
    public static void clearColorOverrides() {
        if (colorOverrides != null) {
            colorOverrides.clear();
        }
    }

    public static int getVoicemailColor(Context context) {
        // The alpha comes from the vm_normal percentage, applied over the branded
        // CellSelectedBackground.
        return applyOpacityPercent(context, R.integer.vm_normal, getBrandedColor(context, R.color.CellSelectedBackground));
    }

    /**
     * Produces a rounded, stroked rectangle. Its fill is CellSelectedBackground at the vm_selected
     * opacity and its border is SecondaryBackground. It is wrapped in a single-layer
     * LayerDrawable.
     */
    public static LayerDrawable createVoicemailSelectedDrawable(Context context) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setCornerRadius(context.getResources().getDimensionPixelSize(R.dimen.vm_selected_corner_radius));
        gradientDrawable.setColor(applyOpacityPercent(context, R.integer.vm_selected, getBrandedColor(context, R.color.CellSelectedBackground)));
        gradientDrawable.setStroke(context.getResources().getDimensionPixelSize(R.dimen.vm_selected_stroke_width), getBrandedColor(context, R.color.SecondaryBackground));

        return new LayerDrawable(new Drawable[]{gradientDrawable});
    }

    private static LayerDrawable createRoundedDrawable(int color, float cornerRadius) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setCornerRadius(cornerRadius);
        gradientDrawable.setColor(color);

        return new LayerDrawable(new Drawable[]{gradientDrawable});
    }

    /**
     * Both layers are filled with PrimaryContentText at alpha 20 of 255, giving a faint tint over
     * the field.
     */
    private static StateListDrawable createFocusStateDrawable(Context context, int cornerRadius) {
        StateListDrawable stateList = new StateListDrawable();

        int focusColor = getBrandedColor(context, R.color.PrimaryContentText);
        int defaultColor = Color.argb(20, Color.red(focusColor), Color.green(focusColor), Color.blue(focusColor));

        LayerDrawable focused = createRoundedDrawable(defaultColor, cornerRadius);
        LayerDrawable unfocused = createRoundedDrawable(defaultColor, cornerRadius);

        stateList.addState(new int[]{android.R.attr.state_focused}, focused);
        stateList.addState(new int[]{-android.R.attr.state_focused}, unfocused);
        stateList.addState(new int[]{android.R.attr.state_pressed}, focused);
        stateList.addState(new int[]{android.R.attr.enabled}, unfocused);
        stateList.addState(new int[]{-android.R.attr.enabled}, unfocused);
        stateList.addState(StateSet.WILD_CARD, unfocused);

        return stateList;
    }

    /**
     * Builds a pill-shaped, tinted background, then recolours the text cursor through reflection.
     * A failure in the reflection only skips the cursor colour, because the background is already
     * set.
     */
    public static void applyEditTextBranding(EditText editText) {
        Context context = editText.getContext();
        // Measuring unconstrained gives a height before layout has run. Half of it is the corner
        // radius, so a 48px field gets a 24px radius and fully rounded ends.
        editText.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int height = editText.getMeasuredHeight();
        int cornerRadius = (height > 0) ? (height >> 1) : height;

        editText.setBackground(createFocusStateDrawable(context, cornerRadius));

        final int primaryColor = getBrandedColor(context, R.color.PrimaryBackground);

        // set the cursor color
        try {
            // Reads the cursor drawable resource id from TextView and the editor object that holds
            // the cursor drawables. Missing fields throw and end in the catch below.
            Field f_cursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            f_cursorDrawableRes.setAccessible(true);
            int mCursorDrawableRes = f_cursorDrawableRes.getInt(editText);

            Field f_mEditor = TextView.class.getDeclaredField("mEditor");
            f_mEditor.setAccessible(true);
            Object editorObject = f_mEditor.get(editText);

            Field f_mCursorDrawable = editorObject.getClass().getDeclaredField("mCursorDrawable");
            f_mCursorDrawable.setAccessible(true);

            // Two tinted copies fill the editor's cursor drawable array. SRC_IN keeps the cursor's
            // shape and replaces its colour with the primary colour.
            Drawable[] drawables = new Drawable[2];
            for (int i = 0; i < drawables.length; i++) {
                drawables[i] = ContextCompat.getDrawable(context, mCursorDrawableRes);
                drawables[i].setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
            f_mCursorDrawable.set(editorObject, drawables);
        } catch (Exception e) {
            AppLogger.error("DynamicBranding", "applyEditTextBranding() failed", e);
        }
    }

    /**
     * Enabled text uses PrimaryButton and disabled text uses the same colour at half its alpha.
     * The wildcard entry is the transparent colour, resolved through getBrandedColor.
     */
    public static ColorStateList getPrimaryButtonTextColors(Context context) {
        int[][] states = new int[][]{new int[]{android.R.attr.state_enabled}, new int[]{-android.R.attr.state_enabled}, StateSet.WILD_CARD};

        int[] colors = new int[]{getBrandedColor(context, R.color.PrimaryButton), createColorWithOpacity(getBrandedColor(context, R.color.PrimaryButton), 0.5f), getBrandedColor(context, android.R.color.transparent)};

        return new ColorStateList(states, colors);
    }

    /**
     * Same layout as getPrimaryButtonTextColors, built on PrimaryButtonReverse.
     */
    public static ColorStateList getReverseButtonTextColors(Context context) {
        int[][] states = new int[][]{new int[]{android.R.attr.state_enabled}, new int[]{-android.R.attr.state_enabled}, StateSet.WILD_CARD};

        int reverseButtonColor = getBrandedColor(context, R.color.PrimaryButtonReverse);

        int[] colors = new int[]{reverseButtonColor, createColorWithOpacity(reverseButtonColor, 0.5f), getBrandedColor(context, android.R.color.transparent)};

        return new ColorStateList(states, colors);
    }

    /**
     * The corner radius is half the button height resource, which gives a pill shape.
     */
    public static void applyLoginButtonStyle(Context ctx, Button button) {
        int height = ctx.getResources().getDimensionPixelSize(R.dimen.button_height);
        int cornerRadius = height / 2;

        int green = getBrandedColor(ctx, R.color.SymbolicGreen);
        int black = getBrandedColor(ctx, R.color.SymbolicBlack);
        int dark = getBrandedColor(ctx, R.color.SecondaryContentText);

        int enabledText = getBrandedColor(ctx, R.color.PrimaryButtonReverse);
        // Disabled text is SecondaryContentText and the disabled background is SymbolicBlack, each
        // with alpha set from its own percentage resource.
        int disabledText = applyOpacityPercent(ctx, R.integer.loginbutton_disabled_text_opacity, dark);
        int disabledBg = applyOpacityPercent(ctx, R.integer.loginbutton_disabled_background_opacity, black);

        button.setTextColor(createTwoStateColors(disabledText, enabledText));
        button.setBackground(createButtonStateDrawable(green, disabledBg, cornerRadius));
    }

    /**
     * The pressed colour is TertiaryBackground with alpha set from the dialpad percentage
     * resource. Disabled buttons share the pressed look.
     */
    public static void applyDialpadButtonStyle(Context ctx, ImageButton button) {
        int bgColor = getBrandedColor(ctx, R.color.TertiaryBackground);
        int pressedColor = applyOpacityPercent(ctx, R.integer.dialpad_button_presses_state, bgColor);

        button.setBackground(createPressableDrawable(bgColor, pressedColor));
    }

    /**
     * The empty state set matches every state, so it must stay last; entries after it would never
     * be chosen.
     */
    private static StateListDrawable createPressableDrawable(int normalColor, int pressedColor) {
        StateListDrawable states = new StateListDrawable();

        states.addState(new int[]{-android.R.attr.state_enabled}, createOvalDrawable(pressedColor));
        states.addState(new int[]{android.R.attr.state_pressed}, createOvalDrawable(pressedColor));
        states.addState(new int[]{}, createOvalDrawable(normalColor));

        return states;
    }

    private static GradientDrawable createOvalDrawable(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);

        return drawable;
    }

    /**
     * The disabled entry comes first, so a disabled button never shows the pressed colour. Pressed
     * uses the normal colour darkened to 85%.
     */
    private static StateListDrawable createButtonStateDrawable(int stateNormalColor, int stateDisabledColor, int cornerRadius) {
        StateListDrawable states = new StateListDrawable();

        states.addState(new int[]{-android.R.attr.state_enabled}, createRectDrawable(stateDisabledColor, cornerRadius));
        states.addState(new int[]{android.R.attr.state_pressed}, createRectDrawable(darken(stateNormalColor, 0.85f), cornerRadius));
        states.addState(new int[]{}, createRectDrawable(stateNormalColor, cornerRadius));

        return states;
    }

    private static GradientDrawable createRectDrawable(int color, int cornerRadius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        drawable.setCornerRadius(cornerRadius);

        return drawable;
    }

    /**
     * Disabled is listed before the empty catch-all; in the reverse order, the enabled colour
     * would always be chosen.
     */
    private static ColorStateList createTwoStateColors(int disabled, int enabled) {
        return new ColorStateList(new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{}}, new int[]{disabled, enabled});
    }

    /**
     * Selected or focused buttons show PrimaryButton. Every other state, pressed included, shows
     * SecondaryText.
     */
    public static void applyButtonTextColors(Context context, Button button) {
        ColorStateList stateList = new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_selected},
                new int[]{android.R.attr.state_focused},
                new int[]{android.R.attr.state_pressed, -android.R.attr.state_selected},
                new int[]{android.R.attr.state_selected, -android.R.attr.state_pressed},
                new int[]{}
        }, new int[]{
                getBrandedColor(context, R.color.PrimaryButton),
                getBrandedColor(context, R.color.PrimaryButton),
                getBrandedColor(context, R.color.SecondaryText),
                getBrandedColor(context, R.color.SecondaryText),
                getBrandedColor(context, R.color.SecondaryText)
        });
        button.setTextColor(stateList);
    }

    /**
     * Focused, pressed or selected items use the cell-selected colour over square corners. The
     * last entry covers all other states with MenuBackground.
     */
    public static StateListDrawable createMenuItemBackground(Context context) {
        int menuColor = getBrandedColor(context, R.color.MenuBackground);
        int selectedColor = getCellSelectedColor(context);

        LayerDrawable normal = createRoundedDrawable(menuColor, 0f);
        LayerDrawable selected = createRoundedDrawable(selectedColor, 0f);

        StateListDrawable stateList = new StateListDrawable();
        stateList.addState(new int[]{android.R.attr.state_focused}, selected);
        stateList.addState(new int[]{android.R.attr.state_pressed}, selected);
        stateList.addState(new int[]{android.R.attr.state_selected}, selected);
        stateList.addState(new int[]{}, normal);

        return stateList;
    }

    /**
     * Only the top logo has a cache and download name. Any other id returns null, and callers then
     * fall back to the bundled drawable.
     */
    public static String getLogoFileName(int brandingLogoId) {
        if (brandingLogoId == R.drawable.logo_top) {
            return "logo-top";
        }
        return null;
    }

    /**
     * CellSelectedBackground with its alpha set from the cell_selected percentage resource.
     */
    public static int getCellSelectedColor(Context context) {
        return applyOpacityPercent(context, R.integer.cell_selected, getBrandedColor(context, R.color.CellSelectedBackground));
    }

}
