package com.belrito.android.common.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belrito.android.common.app.AppManager;
import com.belrito.android.common.span.MessageSpans;
import com.belrito.android.common.ui.ChatTheme;
import com.belrito.android.common.ui.MessageFormatter;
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
     * callback. The engine reports its sign-in the same way; a start with no callback keeps the
     * one given before. A signed-in engine is kept (the callback hears it is signed in); one that
     * has not signed in is stopped and started anew.
     */
    public void login(Context context, SparkClientContext clientContext, final String accessToken, LoginCallback callback)
    {
        if (callback != null)
        {
            loginCallback = callback;
        }
        if (client != null && client.isLoggedIn())
        {
            if (callback != null)
            {
                callback.onLoginSucceeded();
            }
            return;
        }
        disconnect(context);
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

    /**
     * The conversation list screen: a new one each time, listing the conversations as they stand.
     */
    public Fragment getFragment()
    {
        return new ConversationListFragment();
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

    /**
     * A row of the conversation list: the title (the conversation's, else the names the app knows
     * for the others, "Unknown" for one with no name), the unread count and the last message as it
     * renders; the avatar and presence of the other person, with the call icon when the app can call
     * them; in the chat theme.
     */
    void showConversation(ConversationRecord record, View row, ImageView avatar, TextView text)
    {
        Context context = text.getContext();
        Conversation conversation = record.getConversation();
        StringBuilder shown = new StringBuilder(conversation.getTitle() != null ? conversation.getTitle() : "");
        Contact peer = null;
        for (Contact contact : conversation.getContactList())
        {
            if (!contact.getContactId().equals(getUserId()))
            {
                if (conversation.getTitle() == null)
                {
                    String name = callbacks.getDisplayName(contact.getContactId(), contact.getEmail());
                    name = name != null ? name : contact.getDisplayName();
                    shown.append(peer != null ? ", " : "").append(name != null ? name : "Unknown");
                }
                peer = peer != null ? peer : contact;
            }
        }
        int unread = client != null ? client.getConversationManager().getUnreadCount(conversation.getConversationId()) : 0;
        shown.append(unread > 0 ? " (" + unread + ")" : "");
        Message last = record.getLastMessage();
        if (last != null)
        {
            boolean mine = last.getContact().getContactId().equals(getUserId());
            shown.append('\n').append(MessageSpans.format(context, MessageFormatter.from(last, context), false, mine, null));
        }
        text.setText(shown);
        text.setTextColor(theme.getPrimaryContentTextColor(context));
        row.setBackgroundColor(theme.getContentBackgroundColor(context));
        if (peer != null)
        {
            callbacks.loadAvatar(avatar, peer.getContactId(), getAvatar(peer.getContactId()), peer.getContactId(), peer.getEmail(), true);
            if (callbacks.getContactPresence(peer.getContactId(), peer.getEmail()).isCallAvailable())
            {
                text.setCompoundDrawablesWithIntrinsicBounds(null, null, theme.getCallIcon(), null);
            }
        }
    }

    public int getConversationState(String conversationId)
    {
        return client != null ? client.getConversationManager().getNotificationState(conversationId) : 0;
    }

    public Message getMessage(String conversationId, String messageId)
    {
        return client != null ? client.getMessagesManager().getRealTimeMessage(conversationId, messageId) : null;
    }

    /**
     * The conversation's messages, oldest first.
     */
    public Message[] getMessages(String conversationId)
    {
        return client != null ? client.getMessagesManager().getMessageRange(conversationId, 0,
                client.getMessagesManager().getMessagesCount(conversationId)) : new Message[0];
    }

    /**
     * Sends the text to the conversation through the engine; the conversation list is brought up to date.
     */
    public void postMessage(String conversationId, String text)
    {
        if (client != null)
        {
            client.getMessagesManager().postMessageToConversation(conversationId, text, null, null);
            sync();
        }
    }

    /**
     * Asks the engine to search the conversations and messages; the callbacks hear the hits.
     */
    public void search(String keyword)
    {
        if (client != null)
        {
            client.createSearchHelper().search(keyword, callbacks::onSearchResults);
        }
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

    /**
     * Tells the callbacks that the chat's data is to be read anew.
     */
    public void refresh()
    {
        if (client != null)
        {
            callbacks.onDataRefreshed();
        }
    }

    /**
     * A group conversation with the subject and the one recipient.
     */
    public void createConversation(String subject, String recipient, ConversationManager.ConversationCreate handler)
    {
        create(subject, new String[] {recipient}, false, null, handler);
    }

    /**
     * The one-to-one chat with the recipient: the existing one, or a new one.
     */
    public void createChat(String subject, String recipient, ConversationManager.ConversationCreate handler)
    {
        create(subject, new String[] {recipient}, true, null, handler);
    }

    /**
     * A group conversation with the subject and participants; the uri is its address, which names it.
     */
    public void createGroupConversation(String subject, String[] participants, String uri, ConversationManager.ConversationCreate handler)
    {
        create(subject, participants, false, uri, handler);
    }

    /**
     * The engine creates the conversation; the conversation list is then brought up to date and the
     * handler hears the new conversation.
     */
    private void create(String subject, String[] participants, boolean oneToOne, String uri, final ConversationManager.ConversationCreate handler)
    {
        if (client != null)
        {
            client.getConversationManager().createConversation(subject, participants, oneToOne, uri, new ConversationManager.ConversationCreate()
            {
                @Override
                public void onConversationCreated(Conversation conversation)
                {
                    sync();
                    if (handler != null)
                    {
                        handler.onConversationCreated(conversation);
                    }
                }
            });
        }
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

    /**
     * A contact became known: the conversation list shows it.
     */
    public void saveChanges()
    {
        sync();
    }

    /**
     * Takes the conversation off the list (the engine hides it until a message arrives in it).
     */
    public void removeConversation(String conversationId)
    {
        if (client != null)
        {
            client.getConversationManager().hideConversation(conversationId);
            callbacks.onConversationUpdated();
        }
    }

    public boolean isHidden(String conversationId)
    {
        return client != null && client.getConversationManager().isHidden(conversationId);
    }

    public void stop()
    {
        disconnect(null);
    }

    /**
     * Tells the engine whether the app is in the foreground (power state 1) or the background (0).
     */
    public void activate(boolean active)
    {
        if (client != null)
        {
            client.handlePowerEvent(active ? 1 : 0);
        }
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
     * The engine's events: signing in or out refreshes the chat's data and a sign-in completes the
     * login; a network change is told as a change; a received message updates the conversations; a
     * failed start stops the engine and fails the login.
     */
    private class EngineEvents implements SparkClient.SparkClientDelegate
    {
        @Override
        public void onSignedIn()
        {
            callbacks.onDataRefreshed();
            if (loginCallback != null)
            {
                loginCallback.onLoginSucceeded();
            }
        }

        @Override
        public void onSignedOut()
        {
            callbacks.onDataRefreshed();
        }

        @Override
        public void onNetworkStatusChanged(int status)
        {
            callbacks.onChangeNotified();
        }

        @Override
        public void onInitializationFailed(int reason)
        {
            AppLogger.error(TAG, "The chat client did not sign in: " + reason);
            disconnect(null);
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
