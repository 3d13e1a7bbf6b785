package org.belrito.iris.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse.Text;
import com.redcentric.connect_mobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BrandingUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Locale locale = Locale.getDefault();

    @Before
    public void reset() {
        AppUtils.setAppContext(context);
        BrandingUtils.setColorOverrides(new HashMap<>());
        BrandingUtils.setTextOverrides(new HashMap<>());
        BrandingUtils.cacheDir = null;
        BrandingUtils.brandingBaseUrl = null;
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void appliesDownloadedBranding() {
        Locale.setDefault(Locale.FRENCH);
        BrandingUtils.setBranding(new DynamicBrandingResponse(new DynamicBrandingResponse.Branding(
                List.of(new DynamicBrandingResponse.Color("PrimaryBackground", "#102030"), new DynamicBrandingResponse.Color("PrimaryButton", "#405060"),
                        new DynamicBrandingResponse.Color("AccentText", "#0A0B0C"), new DynamicBrandingResponse.Color("NoSuchColour", "#FFFFFF")),
                List.of(new Text("BroadWorks Anywhere", "fr", "Partout"), new Text("BroadWorks Anywhere", "en", "Everywhere")),
                null, false), "http://xsi", "/actions", null));

        BrandingUtils.applyBranding(context);

        assertEquals(0xFF102030, BrandingUtils.getBrandedColor(context, R.color.PrimaryBackground));
        assertEquals(0xFF102030, BrandingUtils.getBrandedColor(context, R.color.ChatPrimaryText));
        assertEquals(0xFF0A0B0C, BrandingUtils.getBrandedColor(context, R.color.AccentText));
        assertEquals(0xFF405060, BrandingUtils.getBrandedColor(context, R.color.MenuIcon));
        assertEquals(ContextCompat.getColor(context, R.color.SymbolicGray), BrandingUtils.getBrandedColor(context, R.color.SymbolicGray));
        assertEquals("Partout", BrandingUtils.resolveText(context, R.string.broadworks_anywhere));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("secureInputText", true));
        assertEquals("http://xsi", BrandingUtils.getEndpointUrl());
    }

    @Test
    public void overrideColourWinsAndStylesButton() {
        Map<Integer, Integer> overrides = new HashMap<>();
        overrides.put(R.color.PrimaryButton, 0xFF00AA00);
        BrandingUtils.setColorOverrides(overrides);
        Button button = new Button(context);
        button.setBackground(new GradientDrawable());

        BrandingUtils.applyPrimaryButtonColor(context, button);

        assertEquals(0xFF00AA00, ((GradientDrawable) button.getBackground()).getColor().getDefaultColor());
        assertEquals(ContextCompat.getColor(context, R.color.PrimaryBackground), BrandingUtils.getBrandedColor(context, R.color.PrimaryBackground));
    }

    @Test
    public void textOverrideFallsBackToEnglishThenResource() {
        Locale.setDefault(Locale.GERMAN);
        assertEquals(context.getString(R.string.broadworks_anywhere), BrandingUtils.resolveText(context, R.string.broadworks_anywhere));

        Map<String, String> texts = new HashMap<>();
        texts.put("de", "");
        texts.put("en", "Everywhere");
        Map<String, Map<String, String>> overrides = new HashMap<>();
        overrides.put("BroadWorks Anywhere", texts);
        BrandingUtils.setTextOverrides(overrides);

        assertEquals("Everywhere", BrandingUtils.resolveText(context, R.string.broadworks_anywhere));
        assertEquals("", BrandingUtils.getTextOverride(context, "BroadWorks Anywhere"));
        assertEquals(null, BrandingUtils.getTextOverride(context, "Other"));
    }

    @Test
    public void logoFromResourcesThenCacheFolder() throws Exception {
        ImageView view = new ImageView(context);
        BrandingUtils.loadLogo(context, view, R.drawable.logo_top);
        assertTrue(view.getDrawable() instanceof GradientDrawable);

        BrandingUtils.brandingBaseUrl = "http://127.0.0.1:9/";
        File file = new File(context.getFilesDir() + BrandingUtils.imagesFolder, "logo-top");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        BrandingUtils.loadLogo(context, view, R.drawable.logo_top);
        assertEquals(4, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void colourArithmetic() {
        assertEquals(0xFFFF0000, BrandingUtils.parseHexColor("#FF0000"));
        assertEquals(-1, BrandingUtils.parseHexColor(""));
        assertEquals(128, Color.alpha(BrandingUtils.createColorWithOpacity(0xFF000000, 0.5f)));
        assertEquals(208, Color.red(BrandingUtils.blendWithWhite(0xFF640000, 0.7f)));
        assertEquals(170, Color.red(BrandingUtils.darken(0xFFC80000, 0.85f)));
        assertEquals(51, Color.alpha(BrandingUtils.applyOpacityPercent(context, R.integer.vm_normal, 0xFF000000)));
    }
}
