package com.belrito.android.common.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belrito.android.common.app.AppManager;
import com.belrito.android.common.ui.ChatTheme;
import com.belrito.android.logging.AppLogger;
import com.cisco.uc.AuthenticatorBase;
import com.cisco.uc.Contact;
import com.cisco.uc.Conversation;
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
 * It runs the chat engine (SparkClientImpl) while logged in and answers from the engine's
 * conversation, messages, image and contact managers; logged out, it answers with empty values.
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

    private final HashMap<String, ConversationRecord> records = new HashMap<>();
    private String          currentConversationId;
    private int             notifiedUnread;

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
    public void login(Context context, SparkClientContext clientContext, final String accessToken, LoginCallback callback)
    {
        loginCallback = callback;
        try
        {
            System.loadLibrary("sparkclient");
            client = new SparkClientImpl(context, new AuthenticatorBase()
            {
                @Override
                public String getAccessToken()
                {
                    return accessToken;
                }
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
        records.clear();
        notifiedUnread = 0;
    }

    public String getUserEmail()
    {
        return client != null ? client.getContactManager().getSelf().getEmail() : null;
    }

    public String getUserId()
    {
        return client != null ? client.getContactManager().getSelf().getContactId() : null;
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

    /**
     * The number of conversations with unread messages.
     */
    public int getUnreadCount()
    {
        int count = 0;
        for (Conversation conversation : engineConversations())
        {
            count += client.getConversationManager().getUnreadCount(conversation.getConversationId()) > 0 ? 1 : 0;
        }
        return count;
    }

    /**
     * The number of unread messages in all conversations.
     */
    public int getUnreadTotal(Context context)
    {
        int total = 0;
        for (Conversation conversation : engineConversations())
        {
            total += client.getConversationManager().getUnreadCount(conversation.getConversationId());
        }
        return total;
    }

    /**
     * The conversation's record, or null when there is none; it becomes the current conversation
     * whose participants getParticipantCount counts.
     */
    public ConversationRecord getConversation(String conversationId)
    {
        Conversation conversation = client != null ? client.getConversationManager().getConversation(conversationId) : null;
        if (conversation == null)
        {
            return null;
        }
        currentConversationId = conversationId;
        return toRecord(conversation);
    }

    public ArrayList<ConversationRecord> getConversations()
    {
        ArrayList<ConversationRecord> list = new ArrayList<>();
        for (Conversation conversation : engineConversations())
        {
            list.add(toRecord(conversation));
        }
        return list;
    }

    private Conversation[] engineConversations()
    {
        return client != null ? client.getConversationManager().getConversations() : new Conversation[0];
    }

    /**
     * A conversation keeps its record, and so its alerted mark, until a newer last message
     * arrives. Its people become known to AppManager, so mentions of them resolve.
     */
    private synchronized ConversationRecord toRecord(Conversation conversation)
    {
        String id = conversation.getConversationId();
        Message last = client.getMessagesManager().getLastMessage(id);
        ConversationRecord record = records.get(id);
        if (record == null || (last != null && (record.getLastMessage() == null
                || !last.getMessageId().equals(record.getLastMessage().getMessageId()))))
        {
            record = new ConversationRecord();
            records.put(id, record);
        }
        record.setConversation(conversation);
        record.setLastMessage(last);
        record.setUnread(client.getConversationManager().getUnreadCount(id) > 0);
        for (Contact contact : conversation.getContactList())
        {
            AppManager.getInstance().putContact(contact.getContactId(), contact);
        }
        return record;
    }

    public int getConversationState(String conversationId)
    {
        return client != null ? client.getConversationManager().getNotificationState(conversationId) : 0;
    }

    public Message getMessage(String conversationId, String messageId)
    {
        return client != null ? client.getMessagesManager().getRealTimeMessage(conversationId, messageId) : null;
    }

    public void clearUnread(String conversationId)
    {
        if (client != null)
        {
            client.getConversationManager().markRead(conversationId);
            callbacks.onUnreadChanged(getUnreadCount());
        }
    }

    /**
     * True when the unread count differs from the one last notified, so the notification follows
     * it (a count of 0 takes it away).
     */
    public boolean shouldShowNotification(Context context, int unreadCount, long newestTimestamp)
    {
        boolean changed = unreadCount != notifiedUnread;
        notifiedUnread = unreadCount;
        return changed;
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
        return client != null ? client.getImageManager().getAvatar(path) : null;
    }

    public void uploadAvatar(Bitmap bitmap, ImageManager.UploadAvatarProgress progress)
    {
        if (client != null)
        {
            client.getImageManager().uploadAvatar(bitmap, progress);
        }
    }

    /**
     * Tells the callbacks of the user's current avatar.
     */
    public void refreshAvatars(String userId)
    {
        callbacks.onAvatarUpdated(userId, getAvatar(userId));
    }

    /**
     * The avatar at half its size.
     */
    public Bitmap loadAvatarSmall(String name)
    {
        Bitmap avatar = getAvatar(name);
        return avatar != null ? Bitmap.createScaledBitmap(avatar, Math.max(1, avatar.getWidth() / 2), Math.max(1, avatar.getHeight() / 2), true) : null;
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
        return client != null && client.getConversationManager().getConversation(conversationId) != null;
    }

    public void leaveConversation(String conversationId)
    {
        if (client != null)
        {
            client.getConversationManager().leaveConversation(conversationId);
            callbacks.onConversationUpdated();
        }
    }

    /**
     * The number of people in the current conversation, the user included.
     */
    public int getParticipantCount()
    {
        ConversationRecord record = currentConversationId != null ? getConversation(currentConversationId) : null;
        return record != null ? record.getConversation().getContactList().size() : 0;
    }

    public void inviteParticipant(String conversationId, String participant, ConversationManager.GenericCallback callback)
    {
        if (client != null)
        {
            client.getConversationManager().inviteParticipant(conversationId, participant, callback);
        }
    }

    public void addParticipant(String conversationId, String participant, ConversationManager.GenericCallbackWithError callback)
    {
        if (client != null)
        {
            client.getConversationManager().addParticipant(conversationId, participant, callback);
        }
    }

    public Contact getParticipant(String userId)
    {
        return client != null ? client.getContactManager().getContact(userId) : null;
    }

    /**
     * Brings the conversation list up to date.
     */
    public void sync()
    {
        if (client != null)
        {
            callbacks.onConversationUpdated();
        }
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
                callbacks.onUnreadChanged(getUnreadCount());
            }
        }
    }
}
