/*
 * Contract for objects that expose a string id through getId.
 */
package io.s2.passerelle.zaltaro.app.android.bean;

public interface Identifiable {

  String getId();
}
