/*
 * Serializable description of a call read from JSON: ids, state, timestamps, codec, record, group,
 * organizer and counts. Timestamps stay as raw strings and numeric fields are boxed, so any of
 * them may be null.
 */
package io.s2.passerelle.zaltaro.app.android.bean;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Unknown JSON properties are skipped instead of failing the Jackson mapping, so extra fields in
 * the input do not break parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Call implements Serializable{

	/**
	 * CallWrapper copies callID into its sessionId and connectionId into its token.
	 */
	private String callID;
	private String state;
	private String creationTS;
	private String lastUpdateTS;
	private CallRecord callRecord;
	private String codec;
	private String connectionId;
	private String content;
	private Group group;
	private Participant organizer;
	private Integer streamCount;
	/**
	 * apiKey is an Integer here, while CallRequest holds its apiKey as a String.
	 */
	private Integer apiKey;

	public Integer getApiKey() {
		return apiKey;
	}

	public String getCallID() {
		return callID;
	}

	public CallRecord getCallRecord() {
		return callRecord;
	}

	public String getCodec() {
		return codec;
	}

	public String getConnectionId() {
		return connectionId;
	}

	public String getContent() {
		return content;
	}

	public String getCreationTS() {
		return creationTS;
	}

	public Group getGroup() {
		return group;
	}

	public String getLastUpdateTS() {
		return lastUpdateTS;
	}

	public Participant getOrganizer() {
		return organizer;
	}

	public String getState() {
		return state;
	}

	public Integer getStreamCount() {
		return streamCount;
	}

	public void setApiKey(Integer apiKey) {
		this.apiKey = apiKey;
	}

	public void setCallID(String callID) {
		this.callID = callID;
	}

	public void setCallRecord(CallRecord callRecord) {
		this.callRecord = callRecord;
	}

	public void setCodec(String codec) {
		this.codec = codec;
	}

	public void setConnectionId(String connectionId) {
		this.connectionId = connectionId;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setCreationTS(String creationTS) {
		this.creationTS = creationTS;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	public void setLastUpdateTS(String lastUpdateTS) {
		this.lastUpdateTS = lastUpdateTS;
	}

	public void setOrganizer(Participant organizer) {
		this.organizer = organizer;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setStreamCount(Integer streamCount) {
		this.streamCount = streamCount;
	}

}
