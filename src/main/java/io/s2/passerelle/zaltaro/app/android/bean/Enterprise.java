/*
 * Named entity for an enterprise, holding a main site name, a customer id, its sites and its
 * business roles. Equality and hashing extend NamedEntity's with the customer id only; the site
 * and role lists are left out.
 */
package io.s2.passerelle.zaltaro.app.android.bean;

import java.util.List;

public class Enterprise extends NamedEntity {

	private static final long serialVersionUID = 1L;
	
	private String mainSite;

	private String customerId;
	
	private List<Site> sites;

	private List<BusinessRole> roles;

	@Override
	public boolean equals(Object obj)
	{ 
		if (this == obj)
			return true;
		
		// Rejects subclasses by exact class match, and anything NamedEntity's own equals considers
		// different.
		if (!super.equals(obj) || getClass() != obj.getClass())
			return false;
		
		Enterprise other = (Enterprise) obj;
		if (customerId == null)
		{ 
			return other.customerId == null;
		}
		else
			return customerId.equals(other.customerId);
	}

	public String getCustomerId()
	{
		return customerId;
	}

	public List<BusinessRole> getRoles()
	{
		return roles;
	}

	/**
	 * This getter and setSitename map to the mainSite field, so bean tools see the property as
	 * sitename.
	 */
	public String getSitename()
	{
		return mainSite;
	}

	public List<Site> getSites()
	{
		return sites;
	}

	@Override
	public int hashCode()
	{
		int prime = 31;
		int result = super.hashCode(); 
		// Folds the customer id into the parent hash with the same multiplier pattern as equals,
		// so equal enterprises hash alike. For example, a parent hash of 7 with a null customer id
		// gives 31*7+0 = 217.
		return prime * result + ((customerId == null) ? 0 : customerId.hashCode());
	}

	public void setCustomerId(String customerId)
	{
		this.customerId = customerId;
	}

	public void setRoles(List<BusinessRole> roles)
	{
		this.roles = roles;
	}

	public void setSitename(String mainSite)
	{
		this.mainSite = mainSite;
	}

	public void setSites(List<Site> sites)
	{
		this.sites = sites;
	}

	@Override
	public String toString() { 
		return super.toString() + " (Enterprise)";
	}

}
