package com.belrito.android.umslibrary.model;

import java.util.List;

/**
 * The configuration the server sends after login: features, links, deployment and the web call
 * settings page.
 */
public class ConfigDetailsBean
{
    private LinkBean                   linkBean;
    private DeploymentModel            deploymentModel;
    private List<ServiceSettings>      services;
    private List<CallSettingParameter> parameters;
    private String                     webCallSettingsUrl;
    private String                     sipUsername;
    private Integer                    passwordExpiryWarnBeforeDays;
    private boolean                    dialpadDisplayEnabled;
    private boolean                    onlyVoIPCallingModeSupported;
    private boolean                    callVoipEnabled;
    private boolean                    phoneNumberEnabled;
    private boolean                    previewUrlSchemeNumberToDialInDialPad;
    private boolean                    callPullEnabled;
    private boolean                    messagingEnabled;

    public LinkBean getLinkBean()
    {
        return linkBean;
    }

    public DeploymentModel getDeploymentModel()
    {
        return deploymentModel;
    }

    public List<ServiceSettings> getServices()
    {
        return services;
    }

    public List<CallSettingParameter> getParameters()
    {
        return parameters;
    }

    public String getWebCallSettingsUrl()
    {
        return webCallSettingsUrl;
    }

    public String getSipUsername()
    {
        return sipUsername;
    }

    /**
     * The days before password expiry to warn in, or defaultDays when the server sends none.
     */
    public int getPasswordExpiryWarnBeforeDays(int defaultDays)
    {
        return passwordExpiryWarnBeforeDays != null ? passwordExpiryWarnBeforeDays : defaultDays;
    }

    public boolean isDialpadDisplayEnabled()
    {
        return dialpadDisplayEnabled;
    }

    public boolean isOnlyVoIPCallingModeSupported()
    {
        return onlyVoIPCallingModeSupported;
    }

    public boolean isCallVoipEnabled()
    {
        return callVoipEnabled;
    }

    public boolean isPhoneNumberEnabled()
    {
        return phoneNumberEnabled;
    }

    public boolean getPreviewUrlSchemeNumberToDialInDialPad()
    {
        return previewUrlSchemeNumberToDialInDialPad;
    }

    public boolean isCallPullEnabled()
    {
        return callPullEnabled;
    }

    public boolean isMessagingEnabled()
    {
        return messagingEnabled;
    }
}
