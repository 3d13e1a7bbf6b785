package com.belrito.android.common.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belrito.android.common.ui.ChatTheme;
import com.belrito.android.logging.AppLogger;
import com.cisco.uc.AuthenticatorBase;
import com.cisco.uc.Contact;
import com.cisco.uc.ConversationManager;
import com.cisco.uc.ImageManager;
import com.cisco.uc.Message;
import com.cisco.uc.SparkClient;
import com.cisco.uc.impl.SparkClientContext;
import com.cisco.uc.impl.SparkClientImpl;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The chat client the app runs on: login, conversations, unread counts, avatars and participants.
 * It runs the chat engine (SparkClientImpl) while logged in; the members that answer with empty
 * values wait for the engine's conversation, image and contact managers.
 */
public class ClientManager
{
    private static final String TAG = "ClientManager";

    private static ClientManager instance;

    private SparkClient     client;
    private LoginCallback   loginCallback;

    private ClientCallbacks callbacks;
    private String          domain;
    private String          deviceId;
    private ChatTheme       theme;

    public static synchronized ClientManager getInstance()
    {
        if (instance == null)
        {
            instance = new ClientManager();
        }
        return instance;
    }

    public void init(ClientCallbacks callbacks, String domain, String deviceId, ChatTheme theme)
    {
        this.callbacks = callbacks;
        this.domain = domain;
        this.deviceId = deviceId;
        this.theme = theme;
    }

    /**
     * Starts the chat engine with the client context; a failure to start is reported to the
     * callback. The engine reports later failures the same way.
     */
    public void login(Context context, SparkClientContext clientContext, String accessToken, LoginCallback callback)
    {
        loginCallback = callback;
        try
        {
            System.loadLibrary("sparkclient");
            client = new SparkClientImpl(context, new AuthenticatorBase()
            {
            }, clientContext);
            client.registerDelegate(new EngineEvents(), Looper.getMainLooper());
        }
        catch (Exception | UnsatisfiedLinkError e)
        {
            AppLogger.error(TAG, "Unable to start the chat client", e);
            client = null;
            if (callback != null)
            {
                callback.onLoginFailed();
            }
        }
    }

    /**
     * Stops the chat engine.
     */
    public void disconnect(Context context)
    {
        if (client != null)
        {
            client.terminate();
            client = null;
        }
    }

    public String getUserEmail()
    {
        return null;
    }

    public String getUserId()
    {
        return null;
    }

    public Fragment getFragment()
    {
        return null;
    }

    public void showFragment(String tag, FragmentManager fragmentManager)
    {
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null)
        {
            fragmentManager.beginTransaction().show(fragment).commit();
        }
    }

    public void hideFragment(String tag, FragmentManager fragmentManager)
    {
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null)
        {
            fragmentManager.beginTransaction().hide(fragment).commit();
        }
    }

    public int getUnreadCount()
    {
        return 0;
    }

    public int getUnreadTotal(Context context)
    {
        return 0;
    }

    public ConversationRecord getConversation(String conversationId)
    {
        return null;
    }

    public ArrayList<ConversationRecord> getConversations()
    {
        return new ArrayList<>();
    }

    public int getConversationState(String conversationId)
    {
        return 0;
    }

    public Message getMessage(String conversationId, String messageId)
    {
        return client != null ? client.getMessagesManager().getRealTimeMessage(conversationId, messageId) : null;
    }

    public void clearUnread(String conversationId)
    {
    }

    public boolean shouldShowNotification(Context context, int unreadCount, long newestTimestamp)
    {
        return false;
    }

    public void refresh()
    {
    }

    public void createConversation(String subject, String recipient, ConversationManager.ConversationCreate handler)
    {
    }

    public void createChat(String subject, String recipient, ConversationManager.ConversationCreate handler)
    {
    }

    public void createGroupConversation(String subject, String[] participants, String uri, ConversationManager.ConversationCreate handler)
    {
    }

    public Bitmap getAvatar(String path)
    {
        return null;
    }

    public void uploadAvatar(Bitmap bitmap, ImageManager.UploadAvatarProgress progress)
    {
    }

    public void refreshAvatars(String userId)
    {
    }

    public Bitmap loadAvatar(String name)
    {
        return null;
    }

    public Bitmap loadAvatarSmall(String name)
    {
        return null;
    }

    /**
     * True when the engine took the push payload.
     */
    public boolean handlePushData(HashMap<String, String> data)
    {
        return client != null && client.handlePushNotification(data);
    }

    public boolean isConnecting()
    {
        return client != null && client.isLoggingIn();
    }

    public void saveChanges()
    {
    }

    public void removeConversation(String conversationId)
    {
    }

    public boolean isHidden(String conversationId)
    {
        return false;
    }

    public void stop()
    {
    }

    public void activate(boolean active)
    {
    }

    public boolean hasConversation(String conversationId)
    {
        return false;
    }

    public void leaveConversation(String conversationId)
    {
    }

    public int getParticipantCount()
    {
        return 0;
    }

    public void inviteParticipant(String conversationId, String participant, ConversationManager.GenericCallback callback)
    {
    }

    public void addParticipant(String conversationId, String participant, ConversationManager.GenericCallbackWithError callback)
    {
    }

    public Contact getParticipant(String userId)
    {
        return null;
    }

    public void sync()
    {
    }

    /**
     * The engine's events: a received message updates the conversations, a failed start fails the
     * login.
     */
    private class EngineEvents implements SparkClient.SparkClientDelegate
    {
        @Override
        public void onSignedIn()
        {
        }

        @Override
        public void onSignedOut()
        {
        }

        @Override
        public void onNetworkStatusChanged(int status)
        {
        }

        @Override
        public void onInitializationFailed(int reason)
        {
            if (loginCallback != null)
            {
                loginCallback.onLoginFailed();
            }
        }

        @Override
        public void onReceivedMessage(String message, String from, String conversationId, String senderId, String alertType)
        {
            if (callbacks != null)
            {
                callbacks.onConversationUpdated();
            }
        }
    }
}
