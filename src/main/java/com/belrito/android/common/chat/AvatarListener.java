package com.belrito.android.common.chat;

/**
 * Told once when the user's own avatar has been reloaded.
 */
public interface AvatarListener
{
    void onAvatarForceUpdated();
}
