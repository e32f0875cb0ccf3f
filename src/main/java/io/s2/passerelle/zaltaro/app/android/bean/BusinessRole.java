/*
 * Named entity whose toString prints its name and id labelled as Role.
 */
package io.s2.passerelle.zaltaro.app.android.bean;

public class BusinessRole extends NamedEntity {
	@Override
	public String toString() {
		return "Role [getName()=" + getName() + ", getId()=" + getId() + "]";
	}
}
