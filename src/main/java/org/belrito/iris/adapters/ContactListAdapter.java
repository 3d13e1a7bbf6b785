/*
 * Drives a RecyclerView menu from a MenuEntry list in which position 0 is always drawn as one
 * shared header view, built once in the constructor. The entry stored at index 0 fills the
 * header's slot and is never shown as a row. Other rows are plain TextViews, or a text-plus-switch
 * row for the entry whose action id equals the menu_use_voip resource. Callers attach click,
 * long-click and switch listeners and refresh the header parts through the getters. The switch row
 * carries its position as a tag, so one shared listener can tell which entry changed.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.redcentric.connect_mobile.R;

import org.belrito.iris.customviews.AvatarHelper;
import org.belrito.iris.datamodel.Conversation2;
import org.belrito.iris.datamodel.MenuEntry;
import org.belrito.iris.managers.NotificationManager2;
import org.belrito.iris.managers.PresenceFormatter;
import org.belrito.iris.managers.UserSession;

import java.util.ArrayList;

/**
 * The side menu: the first entry is the header (user name and presence, notifications, pull-call shortcut), the
 * others are menu rows, the VoIP entry with a switch.
 */
public class ContactListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View types: the header at position 0, a plain row, and a row with a switch.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ENTRY = 1;
    private static final int TYPE_SWITCH = 2;

    /** Told when a menu row is tapped. */
    public interface Listener {
        void onDrawerItemClicked(MenuEntry entry);
    }

    private final Context context;
    private final ArrayList<MenuEntry> items;
    private final Listener listener;
    private final LinearLayout header;
    private final ProfileHeader profileHeader;
    private final NotificationHeader notificationHeader;
    private final ImageView pullCallShortcut;
    /**
     * Read each time a switch row is bound, so it must be set before binding to reach that row.
     */
    private CompoundButton.OnCheckedChangeListener voipSwitchListener;

    public ContactListAdapter(Context context, ArrayList<MenuEntry> items, Listener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        // The avatar sits above the profile text in the header, but it is handed to ProfileHeader
        // so that refresh can load the image into it.
        ImageView avatar = new ImageView(context);
        avatar.setId(R.id.slider_avatar);
        profileHeader = new ProfileHeader(context, avatar);
        notificationHeader = new NotificationHeader(context);
        pullCallShortcut = new ImageView(context);
        pullCallShortcut.setId(R.id.shortcut_pull_call_layout);
        pullCallShortcut.setImageResource(android.R.drawable.ic_menu_call);
        header = new LinearLayout(context);
        header.setOrientation(LinearLayout.VERTICAL);
        header.addView(avatar);
        header.addView(profileHeader);
        header.addView(notificationHeader);
        // Children stack top to bottom in this order: avatar, profile text, notification line,
        // shortcut.
        header.addView(pullCallShortcut);
    }

    /**
     * One listener serves the profile, the notification line and the shortcut; it can tell them
     * apart by the ids set in the constructor.
     */
    public void setClickListener(View.OnClickListener clickListener) {
        profileHeader.setOnClickListener(clickListener);
        notificationHeader.setOnClickListener(clickListener);
        pullCallShortcut.setOnClickListener(clickListener);
    }

    public void setLongClickListener(View.OnLongClickListener longClickListener) {
        pullCallShortcut.setOnLongClickListener(longClickListener);
    }

    public void setVoipSwitchListener(CompoundButton.OnCheckedChangeListener voipSwitchListener) {
        this.voipSwitchListener = voipSwitchListener;
    }

    /**
     * GONE also frees the shortcut's space in the header; INVISIBLE would keep it.
     */
    public void setPullCallHidden(boolean hidden) {
        pullCallShortcut.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    /** The notification part of the header. */
    public NotificationHeader getHeader() {
        return notificationHeader;
    }

    public ProfileHeader getProfileHeader() {
        return profileHeader;
    }

    /**
     * Null when no entry has this action id.
     */
    public MenuEntry getItemById(int id) {
        int position = getPositionForId(id);
        return position == -1 ? null : items.get(position);
    }

    /** The position of the entry with this id, -1 when there is none. */
    public int getPositionForId(int id) {
        // Linear scan from index 0, which includes the header slot; when ids repeat, the first
        // match wins.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getActionId() == id) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the header, whatever entry is stored there.
        if (position == 0) {
            return TYPE_HEADER;
        }
        // The resource is read on every call. An entry whose action id matches menu_use_voip gets
        // the switch row.
        return items.get(position).getActionId() == context.getResources().getInteger(R.integer.menu_use_voip)
                ? TYPE_SWITCH : TYPE_ENTRY;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == TYPE_HEADER) {
            // There is only one header view. If a new header holder is requested while the old one
            // is still attached, it is detached first, because a view can have only one parent.
            if (header.getParent() != null) {
                ((ViewGroup) header.getParent()).removeView(header);
            }
            view = header;
        } else if (viewType == TYPE_SWITCH) {
            LinearLayout row = new LinearLayout(parent.getContext());
            // Zero width with weight 1 lets the title fill the space left of the switch.
            row.addView(new TextView(parent.getContext()), new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            SwitchCompat slideSwitch = new SwitchCompat(parent.getContext());
            slideSwitch.setId(R.id.slideswitch);
            row.addView(slideSwitch);
            view = row;
        } else {
            view = new TextView(parent.getContext());
        }
        // RecyclerView children need RecyclerView layout params. The height set here is
        // overwritten per entry when the row is bound.
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // An empty anonymous holder: the row's parts are found again through itemView when it is
        // bound.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // For the header, only the profile text and avatar refresh; the notification line is left
        // as it was.
        if (position == 0) {
            profileHeader.refresh(context);
            return;
        }
        MenuEntry entry = items.get(position);
        View row = holder.itemView;
        // A plain row is itself the TextView; in a switch row the title is the first child.
        TextView title = row instanceof TextView ? (TextView) row : (TextView) ((ViewGroup) row).getChildAt(0);
        // Picks the title string resource when one is set, else the link's name, else an empty
        // string.
        title.setText(entry.getTitleRes() != 0 ? context.getString(entry.getTitleRes())
                : entry.getLink() != null ? entry.getLink().getName() : "");
        if (entry.getStatusTextRes() != 0) {
            title.append("\n" + context.getString(entry.getStatusTextRes()));
        }
        title.setCompoundDrawablesWithIntrinsicBounds(entry.getIconRes(), 0, 0, 0);
        row.setEnabled(entry.isEnabled());
        // Hidden entries keep their slot but get zero height, so positions and getPositionForId
        // stay unchanged.
        row.getLayoutParams().height = entry.isVisible() ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
        row.setOnClickListener(v -> listener.onDrawerItemClicked(entry));
        // Only the switch row has this child; for plain rows this is null.
        SwitchCompat slideSwitch = row.findViewById(R.id.slideswitch);
        if (slideSwitch != null) {
            // The listener is removed before setChecked, because CompoundButton calls it on
            // programmatic changes too; without this, restoring the state during binding would
            // look like a user toggle.
            slideSwitch.setOnCheckedChangeListener(null);
            slideSwitch.setChecked(entry.isChecked());
            // The listener reads the position back with getTag(R.id.preference_slideswitch) to
            // know which entry was toggled.
            slideSwitch.setTag(R.id.preference_slideswitch, position);
            slideSwitch.setOnCheckedChangeListener(voipSwitchListener);
        }
    }

    /** The user's name, presence and avatar at the top of the menu; a tap opens the profile. */
    public static class ProfileHeader extends TextView {
        private final ImageView avatar;
        private String name;

        ProfileHeader(Context context, ImageView avatar) {
            super(context);
            setId(R.id.slider_header);
            this.avatar = avatar;
        }

        /**
         * Refreshes at once. refresh reads this field, so refreshing before a name is set shows
         * only the status.
         */
        public void setName(String name) {
            this.name = name;
            refresh(getContext());
        }

        /** Shows the name, the user's presence as the server last reported it, and the avatar (the name's initial). */
        public void refresh(Context context) {
            // Looked up fresh on every refresh, keyed by the signed-in user's id.
            PresenceBean presence = PresenceFormatter.getInstance().getPresence(UserSession.getInstance().getUserId());
            String status = presence != null ? presence.getStatus() : null;
            // Name "Ann" with status "Busy" gives "Ann\nBusy"; an empty status gives "Ann"; a null
            // name with a status gives just "Busy".
            setText(TextUtils.isEmpty(status) ? name : (name != null ? name + "\n" : "") + status);
            // The avatar is reloaded on every refresh, with the same presence bean passed along.
            new AvatarHelper(context).loadAvatar(null, avatar, UserSession.getInstance().getUserId(), name,
                    AvatarHelper.sizes.getSize(), presence);
        }
    }

    /** The notifications line of the menu: the count and the latest conversation. */
    public static class NotificationHeader extends TextView {
        NotificationHeader(Context context) {
            super(context);
            setId(R.id.sliderNotificationPanel);
        }

        /**
         * Formats the count from NotificationManager2 into the notification_count string.
         */
        public void refresh(Context context) {
            setText(String.format(context.getString(R.string.notification_count),
                    NotificationManager2.getInstance().getCount()));
        }

        /**
         * Replaces the count with the conversation's title; the next refresh puts the count back.
         */
        public void update(Context context, Conversation2 conversation) {
            setText(conversation.getTitle());
        }
    }
}
