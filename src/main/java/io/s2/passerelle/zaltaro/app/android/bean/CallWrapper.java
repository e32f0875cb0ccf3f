/*
 * Serializable client-side state of a call session: user identity, session id, token, api key,
 * status, history and context data. It can be built from a User and a Call, copying the ids it
 * needs, while the Call itself and the app string are kept out of both Java serialization and
 * Jackson JSON. History is kept newest first.
 */
package io.s2.passerelle.zaltaro.app.android.bean;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

public class CallWrapper implements Serializable {

	private boolean noAudio;
	private boolean gpsEnabled;

	@JsonIgnore
	private transient String app;

	private String username;

	private String nickname;
	private Long id;

	private String macAddress;
	private String sessionId;
	private String token;
	private Integer apiKey;
	private String startCode;
	private Integer openInvitations;

	private String currentStatus;
	/**
	 * Initialised to an empty list so addHistoryEntry works on a freshly built instance.
	 */
	private LinkedList<HistoryEntry> history = new LinkedList<>();

	private ExternalError error;

	private List<DataItem> contextData;

	/**
	 * Excluded the same way as app; a deserialized wrapper has no Call until setCall is used.
	 */
	@JsonIgnore
	private transient Call call;

	public CallWrapper() {
	}

	/**
	 * When call is null nothing but the call field is set; when call is non-null, user must be
	 * non-null too. The call's callID becomes sessionId and its connectionId becomes token.
	 */
	public CallWrapper(User user, Call call) {
		this.call = call;
		if (call != null) {
			setNickname(user.getNickname());
			setUsername(user.getName());
			setId(Long.valueOf(user.getId()));
			setGpsEnabled(user.getGpsEnabled());
			setSessionId(call.getCallID());
			setToken(call.getConnectionId());
			setApiKey(call.getApiKey());
		}
	}

	/**
	 * Inserts at the front, so getHistory returns entries newest first.
	 */
	public void addHistoryEntry(HistoryEntry historyEntry) {
		history.addFirst(historyEntry);
	}

	public Integer getApiKey() {
		return apiKey;
	}

	public String getApp() {
		return app;
	}

	public Call getCall() {
		return call;
	}

	public List<DataItem> getContextData() {
		return contextData;
	}

	public String getCurrentStatus() {
		return currentStatus;
	}

	public ExternalError getError() {
		return error;
	}

	public LinkedList<HistoryEntry> getHistory() {
		return history;
	}

	public Long getId() {
		return id;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public String getNickname() {
		return nickname;
	}

	public Integer getOpenInvitations() {
		return openInvitations;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getStartCode() {
		return startCode;
	}

	public String getToken() {
		return token;
	}

	/**
	 * Alias of getId; both return the same Long.
	 */
	public Long getUserId() {
		return getId();
	}

	public String getUsername() {
		return username;
	}

	public boolean isGpsEnabled() {
		return gpsEnabled;
	}

	public boolean isNoAudio() {
		return noAudio;
	}

	public void setApiKey(Integer apiKey) {
		this.apiKey = apiKey;
	}

	public void setApp(String app) {
		this.app = app;
	}

	public void setCall(Call call) {
		this.call = call;
	}

	public void setContextData(List<DataItem> contextData) {
		this.contextData = contextData;
	}

	public void setCurrentStatus(String currentStatus) {
		this.currentStatus = currentStatus;
	}

	public void setError(ExternalError error) {
		this.error = error;
	}

	public void setGpsEnabled(boolean sendLocation) {
		gpsEnabled = sendLocation;
	}

	public void setId(Long userId) {
		this.id = userId;
	}

	public void setMacAddress(String mac) {
		this.macAddress = mac;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setNoAudio(boolean noAudio) {
		this.noAudio = noAudio;
	}

	public void setOpenInvitations(Integer openInvitations) {
		this.openInvitations = openInvitations;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setStartCode(String pin) {
		this.startCode = pin;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setUsername(String username) {
		this.username = username;
	}

}
