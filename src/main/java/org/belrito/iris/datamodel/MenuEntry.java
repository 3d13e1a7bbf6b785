/*
 * Describes one side menu entry. It has a fixed id, title and icon resource, plus mutable state:
 * the group, status text, the checked, enabled and visible flags, and an optional web link.
 */
package org.belrito.iris.datamodel;

import com.belrito.android.umslibrary.model.LinkBean;

/**
 * An entry of the side menu. Entries are equal when their ids (and web links) are, so a new entry
 * with an id finds the listed one, and each web link entry finds itself.
 */
public class MenuEntry {
    private final int id;
    private final int titleRes;
    private final int iconRes;
    /**
     * Group 0 until setGroupId is called.
     */
    private int groupId;
    private int actionHint;
    private int statusTextRes;
    private boolean checked;
    private boolean enabled = true;
    private boolean visible = true;
    private LinkBean.Link link;

    public MenuEntry(int id, int titleRes, int iconRes) {
        this.id = id;
        this.titleRes = titleRes;
        this.iconRes = iconRes;
    }

    /**
     * The id, which is the action the entry starts.
     */
    public int getActionId() {
        return id;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setActionHint(int actionHint) {
        this.actionHint = actionHint;
    }

    public int getStatusTextRes() {
        return statusTextRes;
    }

    public void setStatusTextRes(int statusTextRes) {
        this.statusTextRes = statusTextRes;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public LinkBean.Link getLink() {
        return link;
    }

    public void setLink(LinkBean.Link link) {
        this.link = link;
    }

    @Override
    public boolean equals(Object o) {
        // The link is compared by reference, so two entries with the same id match only when
        // neither has a link or both share the same link object.
        return o instanceof MenuEntry && ((MenuEntry) o).id == id && ((MenuEntry) o).link == link;
    }

    @Override
    public int hashCode() {
        // Hashing on the id alone agrees with equals, since equal entries always share an id;
        // entries with different links but the same id land in one bucket.
        return id;
    }
}
