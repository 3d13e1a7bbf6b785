/*
 * Two getters with no setters, so both values stay null unless they are filled from outside. A
 * switch on a null enum throws NullPointerException, so check targetType before switching on it.
 * The landing link reuses LinkBean.Link.
 */
package com.belrito.android.umslibrary.model;

/**
 * How the app is deployed for the user: the landing page shown after login (its screen and, for a web
 * view, its address).
 */
public class DeploymentModel
{
    private TargetType    targetType;
    private LinkBean.Link landingPageLink;

    public TargetType getTargetType()
    {
        return targetType;
    }

    public LinkBean.Link getLandingPageLink()
    {
        return landingPageLink;
    }

    /**
     * The screen the app lands on.
     */
    public enum TargetType
    {
        MESSAGING,
        WEB_VIEW,
        RECENT_CALLS,
        DIAL_PAD
    }
}
