/*
 * Holds a type and an enabled switch for the whole list plus the links, each link with its own
 * enabled flag. Getters return the held values, and the list itself can be null.
 */
package com.belrito.android.umslibrary.model;

import java.util.List;

/**
 * The web links the server configures for the side menu, and how they open.
 */
public class LinkBean
{
    private String     type;
    private boolean    enabled;
    private List<Link> links;

    public String getType()
    {
        return type;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public List<Link> getLinks()
    {
        return links;
    }

    /**
     * Treats a null list as empty, so callers can loop up to this size without a null check;
     * getLinks can still return null.
     */
    public int getLinkSize()
    {
        return links != null ? links.size() : 0;
    }

    /**
     * One web link: its name, its address, where it opens ("ext", "main" or none), whether the address
     * is encoded, and its reference.
     */
    public static class Link
    {
        private String  name;
        private String  url;
        private String  target;
        private String  ref;
        private boolean encode;
        private boolean enabled;

        public String getName()
        {
            return name;
        }

        public String getUrl()
        {
            return url;
        }

        /**
         * The only setter in the file, so a link's address can be replaced after loading while its
         * other fields stay as they were set.
         */
        public void setUrl(String url)
        {
            this.url = url;
        }

        public String getTarget()
        {
            return target;
        }

        public String getRef()
        {
            return ref;
        }

        public boolean isEncode()
        {
            return encode;
        }

        public boolean isEnabled()
        {
            return enabled;
        }
    }
}
