/*
 * Bindable entry that stands for either a user or a group, with an optional role and an external
 * flag. Online state is read from and written to the wrapped User. setOnline calls notifyChange so
 * data-bound views refresh; without a User, setOnline does nothing and isOnline returns false.
 */
package io.s2.passerelle.zaltaro.app.android.bean;

import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;

import java.io.Serializable;

public class Contact extends BaseObservable implements Serializable {

    private Group group;

    private User user;

    private String name;

    private String userId;

    private String role;

    private boolean external;

    public Contact() {
    }

    public Contact(Group group) {
        this.group = group;
    }

    public Contact(User user) {
        this.user = user;
        // The name and id are copied here, so later changes to the user's nickname are not
        // reflected in this contact.
        this.name = user.getNickname();
        this.userId = user.getId();
    }

    public Contact(String name, Group group, String role, String userId) {
        this.name = name;
        this.group = group;
        this.role = role;
        this.userId = userId;
    }

    public Group getGroup() {
        return group;
    }

    public String getName() {
        return name;
    }

    public String getRole() {
        return role;
    }

    public User getUser() {
        return user;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isExternal() {
        return external;
    }

    @Bindable
    public boolean isOnline() {
        // Returns false when the contact has no User, as with a contact built from a group.
        return user != null && user.getOnline() == UserActivity.Online;
    }

    public void setExternal(boolean external) {
        this.external = external;
    }

    public void setOnline(boolean online) {
        if (user != null) {
            user.setOnline(online ? UserActivity.Online : UserActivity.Offline);
            notifyChange();
        }
    }

    @Override
    public String toString() {
        // Contacts with a user id show their name. Others fall back to the group's name, which
        // requires a group to be set.
        if (userId != null) return name;
        else return group.getName();
    }
}
