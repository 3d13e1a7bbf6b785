package com.belrito.android.common.chat;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.cisco.uc.SearchResult;

/**
 * What the chat client asks of the app and tells it: conversation, avatar, search and unread
 * updates, and contact names and presence.
 */
public interface ClientCallbacks
{
    boolean isEnabled();

    void onConversationUpdated();

    void onAvatarUpdated(String avatarUrl, Bitmap bitmap);

    void onSearchResults(String keyword, SearchResult[] results);

    void loadAvatar(ImageView imageView, String userId, Bitmap bitmap, String email, String phoneNumber, boolean showPresence);

    void onUnreadChanged(int unreadCount);

    String getGcmToken();

    String getDisplayName(String email, String phoneNumber);

    PresenceResult getContactPresence(String email, String phoneNumber);

    void onAvatarRefresh();

    void onDataRefreshed();

    void onChangeNotified();

    Bitmap getCachedAvatar(String name);

    Bitmap getAvatarBitmap(String name);
}
