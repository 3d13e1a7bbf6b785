package com.belrito.android.umslibrary.model;

/**
 * How the app is deployed for the user: the landing page shown after login.
 */
public class DeploymentModel
{
    private LinkBean.Link landingPageLink;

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
