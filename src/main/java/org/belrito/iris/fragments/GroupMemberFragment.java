/*
 * Holds a contact group and its member list, each set through its own setter and kept as given.
 */
package org.belrito.iris.fragments;

import androidx.fragment.app.Fragment;

import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.GroupData;

import java.util.ArrayList;

/** The members of a contact group, handed over by openGroupMember and openGroupMemberList, which nothing opens. */
public class GroupMemberFragment extends Fragment {
    public static final String TAG = "GroupMemberFragment";

    private GroupData group;
    private ArrayList<Contact2> members;

    public void setGroup(GroupData group) {
        this.group = group;
    }

    public void setMembers(ArrayList<Contact2> members) {
        this.members = members;
    }
}
