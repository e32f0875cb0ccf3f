/*
 * Named entity for a group of members. Equality and hashing add the member list to NamedEntity's,
 * so two groups match only when their member lists are equal element by element and in the same
 * order.
 */
package io.s2.passerelle.zaltaro.app.android.bean;

import java.util.List;

public class Group extends NamedEntity {

	private static final long serialVersionUID = 1L;

	private List<GroupMember> groupMembers;

	@Override
	public boolean equals(Object obj)
	{ 
		if (this == obj)
			return true;
		
		if (!super.equals(obj) || getClass() != obj.getClass())
			return false;
		
		Group other = (Group) obj;
		
		if (groupMembers == null)
		{
			return other.groupMembers == null;
		}
		else
			return groupMembers.equals(other.groupMembers);
	}

	public List<GroupMember> getGroupMembers() {
		return groupMembers;
	}

	@Override
	public int hashCode() { 
		final int prime = 31;
		int result = super.hashCode();
		// Hashes the member list the same way equals compares it, so adding or removing members
		// changes the hash.
		return prime * result + ((groupMembers == null) ? 0 : groupMembers.hashCode());
	}

	public void setGroupMembers(List<GroupMember> groupMembers) {
		this.groupMembers = groupMembers;
	}

	@Override
	public String toString() { 
		return "Group [getName()=" + getName() + ", getId()=" + getId() + "]";
	}
}
