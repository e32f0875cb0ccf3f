/*
 * Serializable request carrying call-related strings and ids, plus a data field holding a JSON
 * array that is parsed on demand into DataItem objects. Most members are plain accessors;
 * getDataItems is the only one with logic, turning data into a cached collection the first time it
 * is asked for.
 */
package io.s2.passerelle.zaltaro.app.android.bean;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CallRequest implements Serializable {

	private String action;
	private String body;
	private String data;
	private String correlationId;
	private String title;
	private String topic;
	private String type;
	private String sessionId;
	private String token;
	private String apiKey;
	private String via;
	private String nickname;
	private String userName;
	private String groupName;
	private String rejectURL;
	private String acceptURL;
	private Integer groupId;
	private Integer operatorId;
	private Integer technicianId;
	private Boolean technicianPhoto;
	/**
	 * Cache filled by getDataItems; setData does not clear it, so a new data string is ignored
	 * once items have been read.
	 */
	private Collection<DataItem> dataItems;

	public String getAcceptURL() {
		return acceptURL;
	}

	public String getAction() {
		return action;
	}

	public String getApiKey() {
		return apiKey;
	}

	public String getBody() {
		return body;
	}

	public String getCorrelationId() {
		return correlationId;
	}

	public String getData() {
		return data;
	}

	/**
	 * Returns the cached items when present; otherwise parses data with a new Jackson ObjectMapper
	 * as a list of DataItem. Null data or a parse failure yields Collections.emptyList(), which is
	 * cached too, so a later call never retries and adding to that list throws
	 * UnsupportedOperationException. For example data "[]" parses to an empty list, while
	 * malformed text falls into the catch and gives the immutable empty list.
	 */
	public Collection<DataItem> getDataItems() {
		if (dataItems != null) {
			return dataItems;
		}

		if (data != null) {
			ObjectMapper mapper = new ObjectMapper();
			try {
				// The anonymous TypeReference keeps the generic element type, so elements come
				// back as DataItem objects rather than maps.
				dataItems = mapper.readValue(data, new TypeReference<List<DataItem>>() {});
			} catch (IOException e1) {
				// Ignore
				dataItems = Collections.emptyList();
			}
		} else {
			dataItems = Collections.emptyList();
		}

		return dataItems;
	}

	public Integer getGroupId() {
		return groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getNickname() {
		return nickname;
	}

	public Integer getOperatorId() {
		return operatorId;
	}

	public String getRejectURL() {
		return rejectURL;
	}

	public String getSessionId() {
		return sessionId;
	}

	public Integer getTechnicianId() {
		return technicianId;
	}

	public Boolean getTechnicianPhoto() {
		return technicianPhoto;
	}

	public String getTitle() {
		return title;
	}

	public String getToken() {
		return token;
	}

	public String getTopic() {
		return topic;
	}

	public String getType() {
		return type;
	}

	public String getUserName() {
		return userName;
	}

	public String getVia() {
		return via;
	}

	public void setAcceptURL(String acceptURL) {
		this.acceptURL = acceptURL;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setCorrelationId(String correlationId) {
		this.correlationId = correlationId;
	}

	public void setData(String data) {
		this.data = data;
	}

	public void setGroupId(Integer groupId) {
		this.groupId = groupId;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public void setNickname(String user) {
		this.nickname = user;
	}

	public void setOperatorId(Integer operatorId) {
		this.operatorId = operatorId;
	}

	public void setRejectURL(String rejectURL) {
		this.rejectURL = rejectURL;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setTechnicianId(Integer technicianId) {
		this.technicianId = technicianId;
	}

	public void setTechnicianPhoto(Boolean technicianPhoto) {
		this.technicianPhoto = technicianPhoto;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setVia(String callSessionId) {
		this.via = callSessionId;
	}

}
