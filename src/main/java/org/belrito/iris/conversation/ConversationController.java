/*
 * Keeps one shared controller between the chat client and the app screens. The controller
 * registers itself as the client's callbacks and turns conversation records into MessageBean rows.
 * It also posts the single chat notification, matches chat users to directory contacts and
 * supplies avatars and presence. Client updates go through onConversationUpdated, which refreshes
 * at once and folds any further calls within a second into one replay, guarded by the syncing and
 * refreshPending flags. Directory lookups run asynchronously and share the missingContacts and
 * pendingLookups sets. getInstance builds the controller and initialises the client, connect needs
 * stored credentials, and logout drops the instance so the next getInstance starts over.
 */
package org.belrito.iris.conversation;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belrito.android.common.chat.AvatarListener;
import com.belrito.android.common.chat.ChangeListener;
import com.belrito.android.common.chat.ClientCallbacks;
import com.belrito.android.common.chat.ClientManager;
import com.belrito.android.common.chat.ConversationRecord;
import com.belrito.android.common.chat.LoginCallback;
import com.belrito.android.common.chat.PresenceResult;
import com.belrito.android.common.span.GroupMentionSpan;
import com.belrito.android.common.span.MessageSpans;
import com.belrito.android.common.ui.ChatTheme;
import com.belrito.android.common.ui.MessageFormatter;
import com.belrito.android.common.util.ViewStyler;
import com.belrito.android.umslibrary.model.MUCParticipant;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.belrito.android.utils.AppInfo;
import com.belrito.android.logging.AppLogger;
import com.belrito.android.xsilibrary.core.XsiSearchResponse;
import com.belrito.android.xsilibrary.model.XsiContact;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.cisco.uc.Contact;
import com.cisco.uc.Conversation;
import com.cisco.uc.ConversationManager;
import com.cisco.uc.ImageManager;
import com.cisco.uc.Message;
import com.cisco.uc.SearchResult;
import com.cisco.uc.impl.SparkClientContext;
import com.redcentric.connect_mobile.R;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.cache.ImageCache;
import org.belrito.iris.customviews.AvatarDrawable;
import org.belrito.iris.customviews.AvatarHelper;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.listener.ContactsListener;
import org.belrito.iris.listener.ConversationListener;
import org.belrito.iris.managers.CallManager;
import org.belrito.iris.managers.CallSessionProvider;
import org.belrito.iris.managers.MessageCounter;
import org.belrito.iris.managers.MucInviteManager;
import org.belrito.iris.managers.PresenceFormatter;
import org.belrito.iris.managers.RoomManager;
import org.belrito.iris.text.TextConverter;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.BrandingUtils;
import org.belrito.iris.util.DeviceInfo;
import org.belrito.iris.util.Preferences;

/**
 * The constructor passes this object to ClientManager.init, so the client's callbacks arrive at
 * the overrides below. Each public method either hands straight to the client manager or adds
 * lookups in directory and device data around it.
 */
public class ConversationController implements ClientCallbacks {

    /**
     * This is the application context from getInstance, used for resources, the image cache and
     * notifications. showNotification casts it to IrisApp, so it must be the application object.
     */
    private Context context;
    private ClientManager clientManager;
    /**
     * Created lazily by getInstance and set back to null by logout.
     */
    private static ConversationController instance;
    private ConversationListener conversationListener;
    /**
     * True while a one-second window is open after a refresh; both this field and refreshPending
     * are read and written under this object's lock.
     */
    private boolean syncing = false;
    /**
     * Set when an update arrives during an open window, so exactly one more refresh runs when the
     * window closes.
     */
    private boolean refreshPending = false;
    /**
     * Search numbers that came back with no contacts; getContact never searches them again until
     * logout clears the set.
     */
    private HashSet<String> missingContacts = new HashSet<>();
    /**
     * Search numbers with a directory search in flight, so repeated getContact calls for the same
     * number start only one search.
     */
    private HashSet<String> pendingLookups = new HashSet<>();
    private ChangeListener changeListener;

    private AvatarHelper avatarHelper;
    /**
     * One-shot listener: set by setAvatarListener and cleared after the first avatar update with a
     * bitmap.
     */
    private AvatarListener avatarListener;
    private ParticipantListener participantListener;

    private ConversationController(Context context) {
        this.context = context;
        avatarHelper = new AvatarHelper(context);
        clientManager = ClientManager.getInstance();
        // Passing this as the callbacks object is what routes isEnabled, onConversationUpdated and
        // the avatar and presence queries back into this controller; ChatStyle supplies the
        // theming.
        clientManager.init(this, AppUtils.getDomain(), DeviceInfo.getDeviceId(context), new ChatStyle());
    }
    
    public static ConversationController getInstance(){
        if(instance == null)
            instance = new ConversationController(AppUtils.getAppContext());

        return instance;
    }

    @Override
    public boolean isEnabled() {
        return AppUtils.isLoggedIn();
    }

    @Override
    public synchronized void onConversationUpdated() {
        if(!syncing) {
            syncing = true;
            AppLogger.info("[scf]", "onConversationUpdated");

            // With a listener registered, the listener pulls the rows itself; without one,
            // collectConversations still runs so the notification and the unread counter are
            // updated, and its list is dropped.
            if (conversationListener != null)
                conversationListener.onConversationsChanged();
            else
                collectConversations();

            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        // Updates arriving within this second are coalesced into one refresh
                        Thread.sleep(1000);
                    } catch (InterruptedException ignore) {
                    }

                    // syncing must be cleared before the replay; otherwise the replayed call would
                    // only set refreshPending again and nothing would refresh. Both flags are
                    // handled under the lock that onConversationUpdated holds.
                    synchronized (ConversationController.this) {
                        ConversationController.this.syncing = false;

                        if (refreshPending) {
                            refreshPending = false;
                            onConversationUpdated();
                        }
                    }
                }
            };

            // The timer runs on its own thread so the caller returns at once while holding the
            // lock only briefly.
            thread.start();
        } else {
            // Nothing is refreshed here; the timer thread replays one call later.
            refreshPending = true;
        }
        
    }

    @Override
    public void onAvatarUpdated(String avatarUrl, Bitmap bitmap) {
        // A null bitmap is ignored and any waiting avatar listener stays registered.
        if (bitmap != null) {
            // The cache key is the avatar URL, the same key onAvatarRefresh and getCachedAvatar
            // read back.
            ImageCache.getInstance(context).put(avatarUrl, new BitmapDrawable(context.getResources(), bitmap), null, null, null);


            if (avatarListener != null) {
                avatarListener.onAvatarForceUpdated();
                avatarListener = null;
            }
        }
    }

    @Override
    public void onSearchResults(String keyword, SearchResult[] results) {
        // Search results are dropped when no conversation listener is set.
        if (conversationListener != null)
            conversationListener.onSearchResults(keyword, convertResults(results));
    }

    /**
     * Each result's item id is tried as a conversation id, then its secondary id; results matching
     * neither are skipped, so the list can be shorter than the array. The matched message is put
     * on a new record, so the record returned by getConversation keeps its own last message.
     */
    private ArrayList<MessageBean> convertResults(SearchResult[] results) {
        ArrayList<MessageBean> beans = new ArrayList<>();

        for (SearchResult result : results) {
            ConversationRecord record = getConversation(result.getItemId());

            if (record == null)
                record = getConversation(result.getSecondaryId());

            if (record != null) {
                ConversationRecord r = new ConversationRecord();
                r.setConversation(record.getConversation());
                r.setUnread(record.isUnread());

                // The message is looked up by item id first, then by secondary id; if neither
                // matches, the row is built with no last message, which gives an empty body and
                // view type 2.
                Message message = findMessage(record.getConversation().getConversationId(), result.getItemId());

                if (message == null)
                    message = findMessage(record.getConversation().getConversationId(), result.getSecondaryId());

                if (message != null)
                    r.setLastMessage(message);

                beans.add(toMessageBean(r));
            }
        }

        return beans;
    }

    /**
     * All four stored values must be non-empty, or the user is marked logged out and onLoginFailed
     * is called without contacting the client. The callback may be null, as handlePushData passes
     * it.
     */
    public void connect(final LoginCallback callback) {
        String clientId = Preferences.getInstance().getClientId();
        String clientSecret = Preferences.getInstance().getClientSecret();
        String bearerToken = Preferences.getInstance().getAccessToken();
        String ciUrl = Preferences.getInstance().getCiUrl();

        if (TextUtils.isEmpty(bearerToken) ||
                TextUtils.isEmpty(clientId) ||
                TextUtils.isEmpty(clientSecret) ||
                TextUtils.isEmpty(ciUrl)) {
            AppUtils.setLoggedIn(false);

            if (callback != null)
                callback.onLoginFailed();
            return;
        }

        DynamicBrandingResponse branding = BrandingUtils.getBranding();
        // Without branding the WDM URL stays null and is handed to the client that way.
        String wdmUrl = branding != null ? branding.getWdmUrl() : null;

        SparkClientContext spContext = new SparkClientContext();
        spContext.clientId = clientId;
        spContext.clientSecret = clientSecret;
        spContext.dbPath = context.getFilesDir().getAbsolutePath();
        spContext.wdmDeviceType = "UCONE_ANDROID";
        spContext.appVersion = AppInfo.getVersionName(context);
        spContext.osVersion = Build.VERSION.RELEASE;
        spContext.osLang = Locale.getDefault().getLanguage();
        spContext.platformInfo = "";
        spContext.appType = "Android";
        spContext.productName = context.getString(R.string.app_name);
        spContext.wdmUrl = wdmUrl;
        spContext.ciUrl = ciUrl;
        spContext.userAgent = AppUtils.getUserAgent();

        // The login outcome is reported to the callback by the client manager, not here.
        clientManager.login(context, spContext, bearerToken, callback);
    }

    /**
     * Clearing missingContacts lets numbers that were not found under the previous account be
     * searched again. The next session gets a new controller.
     */
    public void logout() {
        missingContacts.clear();
        Preferences.getInstance().clearChatClient();
        // The client is disconnected before the instance is dropped, so a later getInstance
        // initialises a fresh client session.
        clientManager.disconnect(context);
        instance = null;
    }

    /**
     * A row with no last message gets a random id, an empty body, view type 2 and the user's email
     * as sender. With a message, the row is outbound when the sender's email is the user's.
     * Outbound rows address the window name or the built group title; inbound rows address the
     * user and name the sender. An unread record with a message gets view type 4. The
     * conversation's last readable activity time fills both time fields.
     */
    public MessageBean toMessageBean(ConversationRecord record) {
        String userEmail = clientManager.getUserEmail();
        String roomId = record.getConversation().getConversationId();
        String messageType;
        String windowName = null;
        List<Contact> contactList = record.getConversation().getContactList();

        // The user's own entry is skipped and each other contact's directory name is tried; at the
        // first contact with no directory name, the chat's display name is taken instead and the
        // loop stops.
        if (record.getConversation().getOneToOne()) {
            for (Contact contact : contactList) {
                if (contact.getEmail().equals(userEmail)) continue;
                windowName = getDisplayName(contact.getContactId(), contact.getEmail());

                if (TextUtils.isEmpty(windowName)) {
                    windowName = contact.getDisplayName();
                    break;
                }
            }

            // Covers a chat whose other contacts give no name at all, or that has no other
            // contact.
            if (TextUtils.isEmpty(windowName))
                windowName = "Unknown";

            messageType = "chat";
        } else {
            // Group rows leave windowName null; outbound group rows take their recipient from
            // buildTitle instead.
            messageType = "groupchat";
        }

        long timestamp = record.getConversation().getLastReadableActivityDate().getTime();
        String messageId = UUID.randomUUID().toString();
        String messageBody = "";
        int messageViewType = 2;
        Message message = record.getLastMessage();
        boolean outboundMessage = false;
        String to = windowName;
        String from = userEmail;

        if (message != null) {
            messageId = message.getMessageId();

            if (userEmail.equals(message.getContact().getEmail())) {
                outboundMessage = true;

                if (record.getConversation().getOneToOne())
                    to = windowName;
                else
                    to = buildTitle(record);
            } else {
                to = userEmail;
                // The sender's directory name is preferred, with the chat display name as a
                // fallback when getDisplayName finds no contact.
                from = getDisplayName(message.getContact().getContactId(), message.getContact().getEmail());

                if (TextUtils.isEmpty(from))
                    from = message.getContact().getDisplayName();
            }

            // The message is formatted into spans and then flattened to plain text for the row.
            messageBody = MessageSpans.format(context, MessageFormatter.from(message, context), false, outboundMessage, null).toString();

            if (record.isUnread())
                messageViewType = 4;
        }

        return new MessageBean(messageId,
                roomId,
                messageType,
                to,
                from,
                AppUtils.getLocalUserName(),
                messageBody,
                windowName,
                messageViewType,
                outboundMessage,
                "",
                "",
                timestamp,
                timestamp);
    }

    /**
     * An explicit conversation title wins. Otherwise the other participants are joined with " + ":
     * a directory nickname first, then the directory display name, else the first word of the chat
     * display name. For example, a directory contact nicknamed "Ops" and an unmatched contact
     * shown as "Team Lead" give "Ops + Team".
     */
    public String buildTitle(ConversationRecord record) {
        if (!TextUtils.isEmpty(record.getConversation().getTitle()))
            return record.getConversation().getTitle();

        StringBuilder participants = new StringBuilder();

        for (Contact contact : record.getConversation().getContactList()) {
            if (contact.getEmail().equals(clientManager.getUserEmail()))
                continue;

            // This lookup may start an asynchronous directory search and return null, so a later
            // call can build a different title for the same conversation.
            Contact2 xsiContact = getContact(contact.getContactId(), contact.getEmail());

            if (participants.length() != 0)
                participants.append(" + ");

            if (xsiContact != null) {
                if (!TextUtils.isEmpty(xsiContact.getNickname()))
                    participants.append(xsiContact.getNickname());
                else
                    participants.append(AppUtils.getDisplayName(xsiContact, true));
            } else {
                // The name is trimmed and split on single spaces, and only the first piece is
                // kept.
                participants.append(contact.getDisplayName().trim().split(" ")[0]);
            }
        }

        return participants.toString();
    }

    public Fragment getFragment() {
        return clientManager.getFragment();
    }

    public void showFragment(String tag, FragmentManager fm) {
        clientManager.showFragment(tag, fm);
    }

    public void hideFragment(String tag, FragmentManager fm) {
        clientManager.hideFragment(tag, fm);
    }

    public int getUnreadCount() {
        return clientManager.getUnreadCount();
    }

    /**
     * While set, onConversationUpdated notifies this listener instead of collecting conversations
     * itself.
     */
    public void setConversationListener(ConversationListener conversationListener) {
        this.conversationListener = conversationListener;
    }

    public ConversationListener getConversationListener() {
        return conversationListener;
    }

    public ConversationRecord getConversation(String id) {
        return clientManager.getConversation(id);
    }

    /**
     * A message counts as mentioning the user when its body holds "spark-mention" and either the
     * user's object-id attribute or the all-group attribute. For state 0 the client's unread count
     * decides: a mention is muted only when it is 2, anything else whenever it is non-zero.
     * Otherwise a mention is muted only in state 3, and any other message unless the state is 1.
     * For example, state 2 mutes a plain message but not a mention.
     */
    private boolean isMuted(String conversationId, String messageBody) {
        boolean muted = false;

        boolean mentioned = messageBody != null && messageBody.contains("spark-mention") &&
                (messageBody.contains(MessageSpans.dataObjectIdAttr(getUserId())) ||
                        messageBody.contains(MessageSpans.dataGroupTypeAttr(GroupMentionSpan.ALL)));

        int status = clientManager.getConversationState(conversationId);

        if (status == 0) {
            if (mentioned)
                muted = clientManager.getUnreadCount() == 2;
            else
                muted = clientManager.getUnreadCount() != 0;
        }
        else {
            if (mentioned)
                muted = status == 3;
            else
                muted = status != 1;
        }

        return muted;
    }

    /**
     * True for conversation states 2 and 3 only.
     */
    public boolean isAlerting(String conversationId) {
        int state = clientManager.getConversationState(conversationId);
        return state == 3 || state == 2;
    }

    private Message findMessage(String conversationId, String messageId) {
        return clientManager.getMessage(conversationId, messageId);
    }

    public void clearUnread(String conversationId) {
        clientManager.clearUnread(conversationId);
    }

    /**
     * Builds one list row, of view type 1, for each conversation that has contacts. It also drives
     * the single chat notification. Unread records whose isMuted is true are counted in
     * mutedCount and left out of the notification number. The other unread records compete to be
     * the newest message shown. For example, 5 unread with 2 muted gives a badge number
     * of 3.
     */
    private ArrayList<MessageBean> collectConversations() {
        ArrayList<MessageBean> list = new ArrayList<>();
        List<MessageBean> unread = new ArrayList<>();

        // Every record is converted, read or not, so toMessageBean and its directory lookups run
        // for the whole list on each call.
        ArrayList<ConversationRecord> conversations = clientManager.getConversations();
        MessageBean topMsgBean = null;
        long newestTs = 0;
        int newMessageCount = 0;
        int unreadCount = 0;
        int mutedCount = 0;
        boolean showNotification = false;

        for (ConversationRecord record : conversations) {
            // Records with no contacts appear neither in the list nor in any count.
            if (record.getConversation().getContactList().isEmpty())
                continue;

            MessageBean bean = toMessageBean(record);
            // View type 1 replaces the 2 or 4 that toMessageBean chose.
            bean.setMessageViewType(1);
            list.add(bean);

            // An unread record counts only when it has a last message; both muted and unmuted ones
            // go to the unread list.
            if (record.isUnread() && record.getLastMessage() != null) {
                unreadCount++;
                unread.add(bean);

                if (!isMuted(record.getConversation().getConversationId(), record.getLastMessage().getMessageText())) {
                    // The strict comparison keeps the first record seen when two share a creation
                    // time.
                    if (topMsgBean == null || topMsgBean.getCreatedTs() < bean.getCreatedTs()) {
                        newestTs = bean.getCreatedTs();
                        topMsgBean = bean;
                    }

                    // Only records passing shouldAlert add to newMessageCount, and only when the
                    // last message type is 1. Every record passing shouldAlert is marked alerted,
                    // whether or not it is counted.
                    if (record.shouldAlert(context)) {

                        if (record.getLastMessage().getType() == 1)
                            newMessageCount++;

                        record.markAlerted();
                    }
                } else {
                    mutedCount++;
                }
            }
        }

        // With no conversations at all, the notification is left as it is.
        if (!conversations.isEmpty()) {
            if (newMessageCount > 0)
                showNotification = true;

            // The client may ask for a notification even with no new counted message; then silent
            // is true. If every unread record is muted, topMsgBean stays null but the count passed
            // is 0, so the cancel path runs and never reads the message.
            if (clientManager.shouldShowNotification(context, unreadCount, newestTs) || showNotification) {
                showNotification(topMsgBean, !showNotification, unreadCount - mutedCount);
            }
        }

        // The counter gets every unread row, muted ones included, unlike the notification number.
        MessageCounter.getInstance().setMessages(unread);
        AppLogger.info("[scf]", "getSCFConversations: " + list.size());
        return list;
    }

    public int getUnreadTotal() {
        return clientManager.getUnreadTotal(context);
    }

    public void refresh() {
        clientManager.refresh();
    }

    /**
     * One notification id is used for both cancel and notify, so each call replaces the last chat
     * notification. A count of 0 cancels it, and any other count needs a non-null lastMessage.
     */
    private void showNotification(MessageBean lastMessage, boolean silent, int unreadCount) {
        NotificationManager notificationManager = ((IrisApp) context).getNotificationManager();

        if (unreadCount == 0) {
            AppLogger.debug("SCF_NOTIFICATION", "canceling notification");
            notificationManager.cancel(15001);
        } else {
            AppLogger.debug("SCF_NOTIFICATION", "updating notification");

            Intent launch = new Intent(context, HomeScreenActivity.class);
            String windowId = lastMessage.getWindowId();
            // The home screen reads these extras to open the conversation named by the row's
            // window id.
            launch.putExtra("threadId", windowId);

            if (lastMessage.getType() != null)
                launch.putExtra("launch-type", lastMessage.getType());

            launch.putExtra("launch-action", "message");
            // A random request code makes each update produce its own pending intent rather than
            // rewriting one shared intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, new SecureRandom().nextInt(), launch, PendingIntent.FLAG_UPDATE_CURRENT);
            String messageBody = lastMessage.getBody();
            String body, title;
            boolean useWhiteIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

            // The silent flag picks which of the two channels created in createChannels the
            // notification posts on.
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(context, silent ? "CHAT_NOTIFICATIONS_SILENT" : "CHAT_NOTIFICATIONS_SOUND");

            // The title is the directory name for the sender, then the raw sender text, then a
            // generic new-message string when the sender is empty.
            Contact2 xsiContact = CallSessionProvider.getInstance().getContactByJid(lastMessage.getFrom());

            if (xsiContact != null) {
                title = AppUtils.getDisplayName(xsiContact);
            } else {
                title = TextUtils.isEmpty(lastMessage.getFrom()) ?
                        context.getString(R.string.notification_new_message) :
                        lastMessage.getFrom();
            }

            notificationBuilder.setContentTitle(title);

            body = TextConverter.convert(messageBody);
            notificationBuilder.setContentText(body);

            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setPriority(Notification.PRIORITY_MAX);
            notificationBuilder.setLights(Color.WHITE, 500, 500);

            if (useWhiteIcon) {
                notificationBuilder.setColor(BrandingUtils.getBrandedColor(context, R.color.PrimaryBackground));
                notificationBuilder.setSmallIcon(R.drawable.ic_launcher_white);
            } else
                notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);

            Notification notification = notificationBuilder.build();
            // The badge number is the unmuted unread count passed in by collectConversations.
            notification.number = unreadCount;

            if (!silent) {
                // The row's type, lower-cased, names a raw sound resource; for example a type of
                // "Chat" looks up raw "chat". A null type or a missing resource falls back to the
                // default sound.
                String notificationSound = lastMessage.getType() == null ? null : lastMessage.getType().toLowerCase();

                if (notificationSound != null) {
                    String packageName = context.getPackageName();
                    int resId = context.getResources().getIdentifier(notificationSound, "raw", packageName);

                    if (resId != 0) {
                        notification.sound = Uri.parse("android.resource://" + packageName + "/" + resId);
                    } else
                        notificationSound = null;
                }

                if (notificationSound == null)
                    notification.defaults |= Notification.DEFAULT_SOUND;
            }

            // Tapping the notification dismisses it.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            // Channels are created before every post; creating a channel that already exists
            // leaves the user's settings for it in place.
            createChannels(notificationManager);
            notificationManager.notify(15001, notification);
        }
    }

    /**
     * The two chat channels exist before a chat notification posts on one: with sound, and silent.
     */
    private void createChannels(NotificationManager manager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("CHAT_NOTIFICATIONS_SOUND",
                    context.getString(R.string.chat_channel_sound), NotificationManager.IMPORTANCE_HIGH));
            NotificationChannel silent = new NotificationChannel("CHAT_NOTIFICATIONS_SILENT",
                    context.getString(R.string.chat_channel_silent), NotificationManager.IMPORTANCE_LOW);
            // Clearing the sound makes the silent channel play nothing even if the platform would
            // give it a default.
            silent.setSound(null, null);
            manager.createNotificationChannel(silent);
        }
    }

    public void createConversation(String subject, String recipient, ConversationManager.ConversationCreate handler) {
        clientManager.createConversation(subject, recipient, handler);
    }

    public void createChat(String subject, String recipient, ConversationManager.ConversationCreate handler) {
        clientManager.createChat(subject, recipient, handler);
    }

    public void createGroupConversation(String subject, String[] participants, String uri, ConversationManager.ConversationCreate handler) {
        clientManager.createGroupConversation(subject, participants, uri, handler);
    }

    @NonNull
    public List<MessageBean> mergeWithConversations(List<MessageBean> messages) {
        // Collecting also updates the notification and the unread counter as a side effect on
        // every merge.
        List<MessageBean> conversations = collectConversations();

        // A null list merges nothing and only the conversation rows are sorted.
        if (messages != null)
            conversations.addAll(messages);

        Collections.sort(conversations, new Comparator<MessageBean>() {
            @Override
            public int compare(MessageBean lhs, MessageBean rhs) {
                    if (lhs.getMessageViewType() == rhs.getMessageViewType())
                        return Long.compare(rhs.getTimeStamp(), lhs.getTimeStamp());
                    else if (lhs.getMessageViewType() == 2)
                        return -1;
                    else if (rhs.getMessageViewType() == 2)
                        return 1;
                    else
                        return Long.compare(rhs.getTimeStamp(), lhs.getTimeStamp());
                }
            });

        return conversations;
    }

    public Bitmap getAvatar(String path) {
        return clientManager.getAvatar(path);
    }

    public void uploadAvatar(Bitmap bitmap) {
        // Upload progress changes are received but ignored.
        clientManager.uploadAvatar(bitmap, new ImageManager.UploadAvatarProgress() {
        	
            @Override
            public void onStatusChange(int oldStatus, int newStatus) {
            }
        });
    }

    /**
     * The refreshed avatar comes back through onAvatarUpdated, which calls this listener once and
     * then clears it.
     */
    public void setAvatarListener(AvatarListener listener) {
        this.avatarListener = listener;
        clientManager.refreshAvatars(getUserId());
    }

    @Override
    public void loadAvatar(ImageView imageView, String userId, Bitmap bitmap, String email, String phoneNumber, boolean showPresence) {
        // The email and phone number follow getContact's lookup order, so an unknown user may
        // start a directory search and get a richer avatar on a later call.
        Contact2 xsiContact = getContact(email, phoneNumber);
        int avatarSize = AvatarHelper.sizes.getSize();

        if (xsiContact != null) {
            PresenceBean presence = null;

            if (showPresence) {
                // Cached presence for the contact's JID is used when present; otherwise one is
                // built from the contact.
                presence = PresenceFormatter.getInstance().getPresence(xsiContact.getJid());

                if (presence == null)
                    presence = PresenceFormatter.getInstance().buildPresence(xsiContact, null);
            }

            AvatarDrawable avatarDrawable;

            if (bitmap != null) {
                avatarDrawable = AvatarDrawable
                        .create(new BitmapDrawable(context.getResources(), bitmap))
                        .setPresence(presence)
                        .setSize(avatarSize)
                        .build();
            } else {
                // The initials come from the directory display name.
                String avatarText = AppUtils.getAvatarText(AppUtils.getDisplayName(xsiContact, true), null);
                int textSize = context.getResources().getDimensionPixelSize(R.dimen.RestrictiveLabelStyle);
                int textColor = BrandingUtils.getBrandedColor(AppUtils.getAppContext(), R.color.AvatarBackground);

                avatarDrawable = AvatarDrawable
                        .createForText(textSize)
                        .setPresence(presence)
                        .setSize(avatarSize)
                        .setText(avatarText, textColor);
            }

            imageView.setImageDrawable(avatarDrawable);
        } else if (bitmap != null) {
            imageView.setImageBitmap(AppUtils.makeCircularBitmap(bitmap));
        } else
            avatarHelper.loadAvatar(null, imageView, userId, displayName(getParticipant(userId)), avatarSize, null);
    }

    /** The name a conversation row shows for the person: the chat's, "Unknown" for none. */
    private static String displayName(Contact person) {
        return person != null && !TextUtils.isEmpty(person.getDisplayName()) ? person.getDisplayName() : "Unknown";
    }

    @Override
    public void onUnreadChanged(int unreadCount) {
        if (conversationListener != null)
            conversationListener.onUnreadChanged(unreadCount);
    }

    /**
     * When the client does not ask for a notification and is not already connecting, a reconnect
     * starts with no callback. The lock keeps two pushes from both starting a connect.
     */
    public synchronized boolean handlePushData(HashMap<String, String> data) {
        boolean notify = clientManager.handlePushData(data);

        if (!notify && !clientManager.isConnecting())
            connect(null);

        return notify;
    }

    @Override
    public String getGcmToken() {
        // The push token is read from preferences and is null when none was stored.
        return Preferences.getString("KEY_GCM_TOKEN", null);
    }

    @Override
    public String getDisplayName(String email, String phoneNumber) {
        Contact2 contact = getContact(email, phoneNumber);

        if (contact != null)
            return AppUtils.getDisplayName(contact, true);
        else
            return null;
    }

    @Override
    public PresenceResult getContactPresence(String email, String phoneNumber) {
        PresenceResult presenceResult = new PresenceResult();
        Contact2 contact = getContact(email, phoneNumber);

        if (contact != null) {
            presenceResult.setContact(true);
            presenceResult.setCallAvailable(CallManager.getInstance().isCallEnabled());
            presenceResult.setChatAvailable(true);
            String roomId = RoomManager.getInstance().getRoomId(contact.getJid(), contact.getPhoneNumber());
            presenceResult.setInRoom(!TextUtils.isEmpty(roomId) && !MucInviteManager.getInstance().isInvited(roomId));
            presenceResult.setInvited(!TextUtils.isEmpty(roomId) && MucInviteManager.getInstance().isInvited(roomId));
            presenceResult.setMediaPresence(RoomManager.getInstance().getPresenceType(contact.getJid()) == 1);
        }

        return presenceResult;
    }

    public void saveChanges() {
        clientManager.saveChanges();
    }

    @Override
    public void onAvatarRefresh() {
        String avatarUrl = ApiClient.getInstance().getAvatarUrl();
        BitmapDrawable bitmap = ImageCache.getInstance(context).get(avatarUrl);

        if (bitmap != null)
            uploadAvatar(bitmap.getBitmap());
    }

    @Override
    public void onDataRefreshed() {
        if (conversationListener != null)
            conversationListener.onDataRefreshed();
    }

    @Override
    public void onChangeNotified() {
        if (changeListener != null)
            changeListener.onChange();
    }

    @Override
    public Bitmap getCachedAvatar(String name) {
        BitmapDrawable bitmap = ImageCache.getInstance(context).get(name);

        if (bitmap == null) {
            Bitmap avatar = clientManager.getAvatar(name);

            if (avatar != null) {
                ImageCache.getInstance(context).put(name, new BitmapDrawable(context.getResources(), avatar), null, null, null);
                return avatar;
            }

            return null;
        } else
            return bitmap.getBitmap();
    }

    @Override
    public Bitmap getAvatarBitmap(String name) {
        // Like getCachedAvatar, but a cache miss loads the client's small avatar.
        BitmapDrawable bitmap = ImageCache.getInstance(context).get(name);

        if (bitmap == null) {
            Bitmap avatar = clientManager.loadAvatarSmall(name);

            if (avatar != null) {
                ImageCache.getInstance(context).put(name, new BitmapDrawable(context.getResources(), avatar), null, null, null);
                return avatar;
            }

            return null;
        } else
            return bitmap.getBitmap();
    }

    public void setChangeListener(ChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    public String getUserId() {
        return clientManager.getUserId();
    }

    /**
     * Only the first contact that is not the user is looked up, so the result is null when the
     * conversation is unknown or that contact has no directory match.
     */
    public Contact2 getDirectContact(String roomJid) {
        ConversationRecord record = getConversation(roomJid);

        Contact2 xsiContact = null;

        if (record != null) {
            Conversation conversation = record.getConversation();

            for (Contact contact : conversation.getContactList()) {
                if (!contact.getEmail().equals(ClientManager.getInstance().getUserEmail())) {
                    xsiContact = getContact(contact.getContactId(), contact.getEmail());
                    break;
                }
            }
        }

        return xsiContact;
    }

    public void removeConversation(String windowId) {
        clientManager.removeConversation(windowId);
    }

    public boolean isHidden(String windowId) {
        return clientManager.isHidden(windowId);
    }

    /**
     * Only a contact already cached by email, or found through the number stored on the device, is
     * returned at once. Otherwise a directory search starts and null is returned; a found contact
     * is saved by updateContact, so a later call finds it in the cache. For example, two calls for
     * number N before any reply start one search, and both return null.
     */
    public Contact2 getContact(String email, String phoneNumber) {
        Contact2 xsiContact = CallSessionProvider.getInstance().getContact(email);

        if (xsiContact == null)
            xsiContact = lookupContact(email);

        if (xsiContact != null)
            return xsiContact;

        // The directory is searched with the number the device's contacts hold for the id, if any.
        String storedNumber = storedPhoneNumber(email);

        if (!TextUtils.isEmpty(storedNumber))
            phoneNumber = storedNumber;

        // The found and page callbacks remove the pending entry and record an empty result using
        // the cookie they receive, while onError removes it using the searched number.
        if(!missingContacts.contains(phoneNumber) && !pendingLookups.contains(phoneNumber)) {
            final String searchedNumber = phoneNumber;
            pendingLookups.add(phoneNumber);
            CallSessionProvider.getInstance().searchContacts(2,
                    phoneNumber, CallSessionProvider.getInstance().getSearchScope(),
                    new ContactsListener() {
                        @Override
                        public void onContactsFound(ArrayList<XsiContact> contacts, String cookie) {
                            // Matches are filtered by the email the caller asked about, not by the
                            // number searched.
                            updateContact(contacts, email);

                            if (contacts == null || contacts.size() == 0)
                                missingContacts.add(cookie);

                            pendingLookups.remove(cookie);
                        }

                        @Override
                        public void onContactsPage(ArrayList<XsiContact> contacts, String cookie, XsiSearchResponse searchResult, int count) {
                        	updateContact(contacts, email);

                            if (contacts == null || contacts.size() == 0)
                                missingContacts.add(cookie);

                            pendingLookups.remove(cookie);
                        }

                        @Override
                        public void onContactsUpdated(ArrayList<XsiContact> contacts, String cookie) {
                        	updateContact(contacts, email);
                        }

						@Override
						public void onError(XsiException e) {
							// A failed search may be tried again.
							pendingLookups.remove(searchedNumber);
						}
                    },
                    false,
                    0
            );
        }

        return null;
    }


    /**
     * Finds a directory contact only through a phone number stored on the device for this id; with
     * no stored number it returns null.
     */
    private Contact2 lookupContact(String email) {
        String phoneNumber = storedPhoneNumber(email);

        if (!TextUtils.isEmpty(phoneNumber))
            return CallSessionProvider.getInstance().getContactByNumber(phoneNumber);

        return null;
    }

    /**
     * Any failure reading the database yields null rather than an exception.
     */
    private String storedPhoneNumber(String email) {
        try {
            IrisApp app = (IrisApp) AppUtils.getAppContext().getApplicationContext();
            return app.getDataManager().findPhoneNumber(email);
        } catch (Exception ignore) {
        }

        return null;
    }

    /**
     * For a one-to-one conversation, the first contact whose id differs from the user's is
     * returned. For a group, an unknown id or no other contact, the window id itself comes back
     * unchanged.
     */
    public String getPeerId(String windowId) {
        String peerId = null;
        ConversationRecord record = getConversation(windowId);

        if (record != null) {
            Conversation conversation = record.getConversation();

            if (conversation != null && conversation.getOneToOne()) {
                for (Contact contact : conversation.getContactList()) {
                    if (!contact.getContactId().equals(clientManager.getUserId())) {
                        peerId = contact.getContactId();
                        break;
                    }
                }
            }
        }

        return peerId == null ? windowId : peerId;
    }

    /**
     * Only the first contact whose record JID equals the given JID is added and the client's state
     * saved; the other contacts are ignored, and a null list does nothing.
     */
    private void updateContact(ArrayList<XsiContact> contacts, String jid) {
        if (contacts != null) {
            for (XsiContact xsiContact : contacts) {
                ContactRecord contactRecord = AppUtils.toContactRecord(xsiContact.getUserId(), xsiContact.getPhoneNumber());

                if (contactRecord != null && jid.equals(contactRecord.getJid())) {
                    CallSessionProvider.getInstance().addContact(xsiContact, jid);
                    clientManager.saveChanges();
                    break;
                }
            }
        }
    }

    public void stop() {
        clientManager.stop();
    }

    public void activate() {
        // activate and deactivate share one client call, differing only in its flag.
        clientManager.activate(true);
    }

    public void deactivate() {
        clientManager.activate(false);
    }

    /**
     * Every contact is reported, with the user's own entry marked owner. Participants are still
     * built when no listener is set, but are then not reported.
     */
    public void sendParticipantList(String windowId) {
        ConversationRecord record = getConversation(windowId);

        if (record != null) {
            Conversation conversation = record.getConversation();

            for (Contact contact: conversation.getContactList()) {
                MUCParticipant participant = toParticipant(contact);

                if (contact.getContactId().equals(getUserId()))
                    participant.setAffiliation("owner");

                if (participantListener != null)
                    participantListener.onParticipantAdded(windowId, participant);
            }
        }
    }

    public boolean hasConversation(String jid) {
        return clientManager.hasConversation(jid);
    }

    public void setParticipantListener(ParticipantListener participantListener) {
        this.participantListener = participantListener;
    }

    public void clearParticipantListener() {
        participantListener = null;
    }

    /**
     * The contact id is passed as the lookup's email argument. The nickname is the directory JID
     * when one matches, else the chat email.
     */
    private MUCParticipant toParticipant(Contact contact) {
        Contact2 xsiContact = lookupContact(contact.getContactId());
        MUCParticipant participant = new MUCParticipant();
        participant.setPhoneId(contact.getContactId());

        if (xsiContact != null) {
            participant.setFirstName(AppUtils.getDisplayName(xsiContact, true));
            participant.setNickname(xsiContact.getJid());
        } else {
            participant.setFirstName(contact.getDisplayName());
            participant.setNickname(contact.getEmail());
        }

        return participant;
    }

    public void leaveConversation(String windowId) {
        clientManager.leaveConversation(windowId);
    }

    public int getTotalCount() {
        return clientManager.getParticipantCount();
    }

    public void inviteParticipant(final String conversationId, final String participant) {
        // The listener hears only about successful invites; failures are dropped.
        clientManager.inviteParticipant(conversationId, participant, new ConversationManager.GenericCallback() {
            @Override
            public void onCompleted(boolean value) {
                if (value && participantListener != null)
                    participantListener.onParticipantInvited(conversationId, participant);
            }
        });
    }

    /**
     * Each participant is added with its own call. A success is reported only when the client
     * already knows that participant; errors are not reported.
     */
    public void addParticipants(final String conversationId, ArrayList<String> participants) {
        for (final String participant : participants) {
            clientManager.addParticipant(conversationId, participant, new ConversationManager.GenericCallbackWithError() {
                @Override
                public void onCompleted(boolean success, int errorCode, String error) {
                    if (success && participantListener != null) {
                        Contact contact = getParticipant(participant);

                        if (contact != null) {
                            MUCParticipant mucParticipant = toParticipant(contact);
                            participantListener.onParticipantAdded(conversationId, mucParticipant);
                        }
                    }
                }
            });
        }
    }

    public Contact getParticipant(String userId) {
        return clientManager.getParticipant(userId);
    }

    public void sync() {
        clientManager.sync();
    }

    /**
     * Each colour comes from branding by resource id, so a rebrand changes the chat screens
     * without touching this class.
     */
    public static class ChatStyle extends ChatTheme {
        @Override
        public void styleEditText(EditText text) {
            ViewStyler.styleEditText(text);
        }

        @Override
        public void styleButton(Button button) {
            ViewStyler.styleButton(button.getContext(), button);
        }

        @Override
        public Drawable getCallIcon() {
            // The call icon is tinted with the content background colour.
            return AppUtils.getTintedDrawable(R.drawable.dialpad_call,
                    R.color.ContentBackground);
        }

        @Override
        public int getContentBackgroundColor(Context context) {
            return BrandingUtils.getBrandedColor(context, R.color.ContentBackground);
        }

        @Override
        public int getPrimaryContentTextColor(Context context) {
            return BrandingUtils.getBrandedColor(context, R.color.PrimaryContentText);
        }

        @Override
        public int getSecondaryContentTextColor(Context context) {
            return BrandingUtils.getBrandedColor(context, R.color.SecondaryContentText);
        }

        @Override
        public int getTertiaryContentTextColor(Context context) {
            return BrandingUtils.getBrandedColor(context, R.color.TertiaryContentText);
        }

        @Override
        public int getDimmedTextColor(Context context) {
            return BrandingUtils.getBrandedColor(context, R.color.DimmedText);
        }

        @Override
        public int getChatBackgroundColor(Context context) {
            return BrandingUtils.getBrandedColor(context, R.color.ChatBackground);
        }

        @Override
        public int getIncomingBalloonColor(Context context) {
            return BrandingUtils.getBrandedColor(context, R.color.IncomingChatBalloonBackground);
        }

        @Override
        public int getOutgoingBalloonColor(Context context) {
            return BrandingUtils.getBrandedColor(context, R.color.OutgoingChatBalloonBackground);
        }

        @Override
        public int getPrimaryTextColor(Context context) {
            return BrandingUtils.getBrandedColor(context, R.color.PrimaryText);
        }

        @Override
        public int getPrimaryButtonColor(Context context) {
            return BrandingUtils.getBrandedColor(context, R.color.PrimaryButton);
        }

        @Override
        public int getPrimaryBackgroundColor(Context context) {
            return BrandingUtils.getBrandedColor(context, R.color.PrimaryBackground);
        }

        @Override
        public int getSeparatorColor(Context context) {
            return BrandingUtils.getBrandedColor(context, R.color.Separators);
        }

        @Override
        public int getSymbolicOrangeColor(Context context) {
            return BrandingUtils.getBrandedColor(context, R.color.SymbolicOrange);
        }
    }
}
