/*
 * Nests the branding content inside a response that also carries three addresses. Everything is
 * set once through constructors and read through getters, and nothing has a setter. Branding
 * groups the named colours, the texts and one Image, plus one optional switch that is read with
 * the caller's default. Lists are returned as held, so changes a caller makes show through.
 */
package com.belrito.android.umslibrary.response;

import java.util.List;

/**
 * The branding the server sends: colours and texts by name, the images' base address, and the
 * XSI and WDM addresses.
 */
public class DynamicBrandingResponse
{
    /**
     * Like every field here, this can be null, because the constructor stores what it is given
     * without checks.
     */
    private Branding branding;
    private String   xsiEndpointUrl;
    private String   xsiActionsPath;
    private String   wdmUrl;

    public DynamicBrandingResponse(Branding branding, String xsiEndpointUrl, String xsiActionsPath, String wdmUrl)
    {
        this.branding = branding;
        this.xsiEndpointUrl = xsiEndpointUrl;
        this.xsiActionsPath = xsiActionsPath;
        this.wdmUrl = wdmUrl;
    }

    public Branding getBranding()
    {
        return branding;
    }

    public String getXsiEndpointUrl()
    {
        return xsiEndpointUrl;
    }

    public String getXsiActionsPath()
    {
        return xsiActionsPath;
    }

    public String getWdmUrl()
    {
        return wdmUrl;
    }

    public static class Branding
    {
        private List<Color> colors;
        private List<Text>  text;
        private Image       images;
        private Boolean     usernameAndPasswordPasteEditActionEnabled;

        public Branding(List<Color> colors, List<Text> text, Image images, Boolean usernameAndPasswordPasteEditActionEnabled)
        {
            this.colors = colors;
            this.text = text;
            this.images = images;
            this.usernameAndPasswordPasteEditActionEnabled = usernameAndPasswordPasteEditActionEnabled;
        }

        public List<Color> getColors()
        {
            return colors;
        }

        public List<Text> getText()
        {
            return text;
        }

        public Image getImages()
        {
            return images;
        }

        /**
         * The server may leave the setting out; then the app's default applies.
         */
        public boolean isUsernameAndPasswordPasteEditActionEnabled(boolean defaultValue)
        {
            // With null stored, a default of true gives true; a stored false gives false whatever
            // the default. Unboxing happens only on the non-null branch.
            return usernameAndPasswordPasteEditActionEnabled != null ? usernameAndPasswordPasteEditActionEnabled : defaultValue;
        }
    }

    public static class Color
    {
        private String name;
        /**
         * Stored as received, not parsed or checked here.
         */
        private String hex;

        public Color(String name, String hex)
        {
            this.name = name;
            this.hex = hex;
        }

        public String getName()
        {
            return name;
        }

        public String getHex()
        {
            return hex;
        }
    }

    /**
     * One string under a name, with its language. Entries that share a name can each carry a
     * different language, and nothing here chooses among them.
     */
    public static class Text
    {
        private String name;
        private String language;
        private String string;

        public Text(String name, String language, String string)
        {
            this.name = name;
            this.language = language;
            this.string = string;
        }

        public String getName()
        {
            return name;
        }

        public String getLanguage()
        {
            return language;
        }

        public String getString()
        {
            return string;
        }
    }

    /**
     * Holds only the base source address; the Branding field images is a single Image, not a list.
     */
    public static class Image
    {
        private String src;

        public Image(String src)
        {
            this.src = src;
        }

        public String getSrc()
        {
            return src;
        }
    }
}
