/*
 * Holds the configuration as plain fields with getters and no setters, so it is filled from
 * outside and read through AppUtils.getConfigDetails, which can give null, as Call911Manager
 * checks. The values that can be null are the object fields: the nested beans, the lists, the
 * strings and the Integer warning days. Flags are primitive booleans, so an unset flag reads
 * false, and the int call option reads 0. Getters return the held objects themselves.
 */
package com.belrito.android.umslibrary.model;

import com.belrito.android.umslibrary.response.DynamicBrandingResponse;

import java.util.List;

/**
 * The configuration the server sends after login: features, links, deployment, the web call
 * settings page, the chat service's credentials and the branding.
 */
public class ConfigDetailsBean
{
    /**
     * Each nested bean can be null on its own even when the configuration exists, so check each
     * one before reading through it.
     */
    private LinkBean                   linkBean;
    private DeploymentModel            deploymentModel;
    private List<ServiceSettings>      services;
    private List<CallSettingParameter> parameters;
    private String                     webCallSettingsUrl;
    private String                     sipUsername;
    /**
     * Boxed so that an absent value stays null and can be told apart from a sent 0; read it only
     * through the getter that takes a default.
     */
    private Integer                    passwordExpiryWarnBeforeDays;
    /**
     * Every flag from here on is a primitive boolean with no assigned default, so any flag the
     * configuration leaves unset reads false, and a feature gated on it stays off until it is set.
     */
    private boolean                    dialpadDisplayEnabled;
    private boolean                    onlyVoIPCallingModeSupported;
    private boolean                    callVoipEnabled;
    private boolean                    phoneNumberEnabled;
    private boolean                    previewUrlSchemeNumberToDialInDialPad;
    private boolean                    callPullEnabled;
    private boolean                    messagingEnabled;
    private boolean                    contactGroupsEnabled;
    private boolean                    voipAvailable;
    private boolean                    groupMessagingEnabled;
    private boolean                    conversationEnabled;
    private boolean                    messageSyncRequired;
    private boolean                    longPressDisabled;
    private boolean                    offlineMode;
    private boolean                    limitedMenu;
    private boolean                    callHistoryEnabled;
    private boolean                    settingsEnabled;
    private boolean                    callPullRestricted;
    private boolean                    launchCallFromEnabled;
    private boolean                    callFromEnabled;
    private boolean                    callFromRequested;
    private boolean                    joinRoomMode;
    private boolean                    restrictedMode;
    private boolean                    launchRecentRoom;
    private boolean                    localConfig;
    private boolean                    rotationSupported;
    private boolean                    emergencyCallingEnabled;
    private boolean                    contactSyncEnabled;
    /**
     * A primitive int, so an unset option reads 0, not 3; callers that need a usable option must
     * handle 0.
     */
    private int                        defaultOutgoingCallOption;
    private String                     clientId;
    private String                     clientSecret;
    private String                     ciUrl;
    private String                     helpUrl;
    private DynamicBrandingResponse    branding;

    public LinkBean getLinkBean()
    {
        return linkBean;
    }

    public DeploymentModel getDeploymentModel()
    {
        return deploymentModel;
    }

    /**
     * Returns the list itself, which may be null. It is not copied, so any change a caller makes
     * shows through this bean.
     */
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
        // Unboxes only when a value is set. A sent 7 gives 7 whatever the default, while an unset
        // value with defaultDays 14 gives 14. A sent 0 also wins over the default.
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

    /**
     * Named with get rather than is, unlike the other flags, but it returns a primitive flag in
     * the same way.
     */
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

    public boolean isContactGroupsEnabled()
    {
        return contactGroupsEnabled;
    }

    public boolean isVoipAvailable()
    {
        return voipAvailable;
    }

    public boolean isGroupMessagingEnabled()
    {
        return groupMessagingEnabled;
    }

    public boolean isConversationEnabled()
    {
        return conversationEnabled;
    }

    public boolean isMessageSyncRequired()
    {
        return messageSyncRequired;
    }

    public boolean isLongPressDisabled()
    {
        return longPressDisabled;
    }

    public boolean isOfflineMode()
    {
        return offlineMode;
    }

    public boolean isLimitedMenu()
    {
        return limitedMenu;
    }

    public boolean isCallHistoryEnabled()
    {
        return callHistoryEnabled;
    }

    public boolean isSettingsEnabled()
    {
        return settingsEnabled;
    }

    public boolean isCallPullRestricted()
    {
        return callPullRestricted;
    }

    public boolean isLaunchCallFromEnabled()
    {
        return launchCallFromEnabled;
    }

    public boolean isCallFromEnabled()
    {
        return callFromEnabled;
    }

    public boolean isCallFromRequested()
    {
        return callFromRequested;
    }

    public boolean isJoinRoomMode()
    {
        return joinRoomMode;
    }

    public boolean isRestrictedMode()
    {
        return restrictedMode;
    }

    public boolean isLaunchRecentRoom()
    {
        return launchRecentRoom;
    }

    public boolean isLocalConfig()
    {
        return localConfig;
    }

    public boolean isRotationSupported()
    {
        return rotationSupported;
    }

    public boolean isEmergencyCallingEnabled()
    {
        // Call911Manager reads this to decide whether to ask the home screen for the location.
        return emergencyCallingEnabled;
    }

    public boolean isContactSyncEnabled()
    {
        // Only returns the bean's value. ContactSyncSettings reads a stored preference instead, so
        // the two can differ until that preference is written.
        return contactSyncEnabled;
    }

    /**
     * The outgoing call option (3: VoIP) in force until the user chooses one.
     */
    public int getDefaultOutgoingCallOption()
    {
        return defaultOutgoingCallOption;
    }

    public String getClientId()
    {
        return clientId;
    }

    public String getClientSecret()
    {
        return clientSecret;
    }

    public String getCiUrl()
    {
        return ciUrl;
    }

    public String getHelpUrl()
    {
        return helpUrl;
    }

    public DynamicBrandingResponse getBranding()
    {
        // Returns the response object, whose own getBranding gives the colours, texts and images.
        // Reaching a colour therefore takes two getBranding calls, and either one can give null.
        return branding;
    }
}
