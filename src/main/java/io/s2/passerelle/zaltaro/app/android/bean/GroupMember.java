package io.s2.passerelle.zaltaro.app.android.bean;

import java.util.Objects;

public class GroupMember extends ModelBase {

	private static final long serialVersionUID = 1L;

	private Group group;

	private GroupRole role;

	private User user;

    public GroupMember() {}

	/**
	 * Accepts a SupportGroup but stores it as a plain group.
	 */
	public GroupMember(User user, SupportGroup group) {
        this.user = user;
        this.group = group;
    }

	/**
	 * After the base check, compares the group (by id only, since the group compares its members),
	 * role and user in turn. A null field matches only null.
	 */
	@Override
	public boolean equals(Object obj) { 
		if (this == obj)
			return true;

		if (!super.equals(obj) || getClass() != obj.getClass())
			return false;

		GroupMember other = (GroupMember) obj;

		if (group == null)
		{
			if (other.group != null)
				return false;
		}
		else if(other.group == null || !Objects.equals(group.getId(), other.group.getId()))
				return false;

		if (role == null)
		{
			if (other.role != null)
				return false;
		}
		else if(!role.equals(other.role))
				return false;

		if (user == null)
		{
			return other.user == null;
		}
		else
			return user.equals(other.user);
	}

	public Group getGroup()
	{
		return group;
	}

	public GroupRole getRole()
	{
		return role;
	}

	/**
	 * Returns null instead of failing when the role is unset.
	 */
	public String getRoleId() {
		return role != null ? role.getId() : null;
	}

	public User getUser()
	{
		return user;
	}

	/**
	 * Returns null instead of failing when the user is unset.
	 */
	public String getUserId() {
		return user != null ? user.getId() : null;
	}

	/**
	 * Hashes the same three fields as equals, in the same order, the group by its id.
	 */
	@Override
	public int hashCode()
	{ 
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((group == null) ? 0 : Objects.hashCode(group.getId()));
		result = prime * result + ((role == null) ? 0 : role.hashCode());
		return prime * result + ((user == null) ? 0 : user.hashCode());
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	public void setRole(GroupRole role) {
		this.role = role;
	}

	public void setRoleId(Long id) {
	}

	public void setUser(User user) {
		this.user = user;
	}

	public void setUserId(Long id) {
	}

	@Override
	public String toString()
	{
		return "GroupMemberImpl [user=" + user + ", group=" + group + ", role=" + role + ", getId()=" + getId() + "]";
	}
}
