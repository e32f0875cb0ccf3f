/*
 * Named feature with the list of action names that belong to it, kept as a serializable bean with
 * getters and setters.
 */
package io.s2.passerelle.zaltaro.app.android.bean;

import java.io.Serializable;
import java.util.List;

public class Feature implements Serializable {

	private List<String> actions;

	private String name;

	public List<String> getActions() {
		return actions;
	}

	public String getName() {
		return name;
	}

	public void setActions(List<String> actions) {
		this.actions = actions;
	}

	public void setName(String name) {
		this.name = name;
	}
}
