/*
 * Models a user, with accessors for the profile, site, roles and group membership, and derives a
 * few values from them. The display name comes from the first and last names, falling back to the
 * entity name. The chat avatar is the photo URL, and guest status comes from a role named "GUEST".
 * The email and phone "present" checks are true when either the flag is set or the value itself is
 * held.
 */
package io.s2.passerelle.zaltaro.app.android.bean;

import com.stfalcon.chatkit.commons.models.IUser;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * A user entity.
 */
public class User extends NamedEntity implements IUser {
    private static final long serialVersionUID = 1L;

    private String email;
    private String firstName;
    private String lastName;
    private String phoneNumber;
    private String language;
    private String photo;
    private String photoUrl;

    /**
     * Set to Unknown by the constructor until an activity status is supplied.
     */
    private UserActivity online;

    private Site site;
    private List<Role> roles;
    /**
     * Defaults to Active, so isActive is true unless a different state is set.
     */
    private UserState state = UserState.Active;

    /** Whether GPS is enabled for the user. */
    private Boolean gpsEnabled;

    /** Whether a phone number has been set for the user. */
    public boolean phoneNumberPresent;

    /** Whether an email has been set for the user. */
    public boolean emailPresent;

    private List<GroupMember> groupMembers;

    @JsonIgnore
    private Boolean guest;

    public User() {
        this.online = UserActivity.Unknown;
    }

    @Override
    public String getAvatar() {
        // The chat library's avatar is taken from the photo URL, not the photo field.
        return getPhotoUrl();
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public Boolean getGpsEnabled() {
        return gpsEnabled;
    }

    public List<? extends GroupMember> getGroupMembers() {
        return groupMembers;
    }

    public String getLanguage() {
        return language;
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * Derived value, kept out of JSON by the annotation.
     */
    @JsonIgnore
    public String getNickname() {
        // Falls back to the entity name when both name parts are null, and to the one that is set
        // when the other is null. Otherwise the first and last names are joined with a space.
        if (firstName == null && lastName == null) {
            return getName();
        } else if(firstName == null){
            return lastName;
        } else {
            return lastName == null ? firstName : firstName + " " + lastName;
        }
    }

    public UserActivity getOnline() {
        return online;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getPhoto() {
        return photo;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public List<Role> getRoles() {
        return roles;
    }

    public Site getSite() {
        return site;
    }

    public String getSiteId() {
        // Null when no site is attached.
        return site != null ? site.getId() : null;
    }

    public UserState getState() {
        return state;
    }

    public boolean isActive() {
        return getState() == UserState.Active;
    }

    public boolean isEmailPresent() {
        // The flag covers the case where the email value itself is not held.
        return emailPresent || email != null;
    }

    @JsonIgnore
    public boolean isGuest() {
        // Only a positive result is cached. When no role is named "GUEST", guest stays null and
        // the roles are scanned again on the next call; a null role list gives false.
        if (guest == null) {
            List<Role> roles = getRoles();
            if (roles != null) {
                for (Role role : roles) {
                    if ("GUEST".equals(role.getName())) {
                        guest = true;
                        break;
                    }
                }
            }
        }
        // A null cache counts as not a guest.
        return guest != null && guest;
    }

    public boolean isPhoneNumberPresent() {
        // Same rule as isEmailPresent: the flag or a held phone number.
        return phoneNumberPresent || phoneNumber != null;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setGpsEnabled(Boolean gpsEnabled) {
        this.gpsEnabled = gpsEnabled;
    }

    public void setGroupMembers(List<GroupMember> groupMembers) {
        this.groupMembers = groupMembers;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setOnline(UserActivity online) {
        this.online = online;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public void setRoles(List<Role> roles) {
        this.roles = roles;
    }

    public void setSite(Site site) {
        this.site = site;
    }

    public void setSiteId(Long siteId) {
    }

    public void setState(UserState state) {
        this.state = state;
    }

    @Override
    public String toString() {
        // Appends the type label to the parent's text.
        return super.toString() + " (" + "User" + ")";
    }
}
