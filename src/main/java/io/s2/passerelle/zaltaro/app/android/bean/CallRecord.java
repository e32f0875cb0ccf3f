/*
 * Serializable record of a call: ids, cost owner, group, license, organizer, participants and
 * site, mapped from JSON with unknown properties ignored.
 */
package io.s2.passerelle.zaltaro.app.android.bean;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CallRecord implements Serializable {

	/**
	 * Call can hold one of these records through its callRecord field.
	 */
	private String callID;
	private String connectionId;
	private Integer costOwnerId;
	private String costOwnerName;
	private Group group;
	private Integer licenseId;
	private Participant organizer;
	/**
	 * Starts null rather than empty, so getParticipants returns null until setParticipants is
	 * called; callers must check before iterating.
	 */
	private List<Participant> participants = null;
	private Site site;

	public String getCallID() {
		return callID;
	}

	public String getConnectionId() {
		return connectionId;
	}

	public Integer getCostOwnerId() {
		return costOwnerId;
	}

	public String getCostOwnerName() {
		return costOwnerName;
	}

	public Group getGroup() {
		return group;
	}

	public Integer getLicenseId() {
		return licenseId;
	}

	public Participant getOrganizer() {
		return organizer;
	}

	public List<Participant> getParticipants() {
		return participants;
	}

	public Site getSite() {
		return site;
	}

	public void setCallID(String callID) {
		this.callID = callID;
	}

	public void setConnectionId(String connectionId) {
		this.connectionId = connectionId;
	}

	public void setCostOwnerId(Integer costOwnerId) {
		this.costOwnerId = costOwnerId;
	}

	public void setCostOwnerName(String costOwnerName) {
		this.costOwnerName = costOwnerName;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	public void setLicenseId(Integer licenseId) {
		this.licenseId = licenseId;
	}

	public void setOrganizer(Participant organizer) {
		this.organizer = organizer;
	}

	public void setParticipants(List<Participant> participants) {
		this.participants = participants;
	}

	public void setSite(Site site) {
		this.site = site;
	}

}
