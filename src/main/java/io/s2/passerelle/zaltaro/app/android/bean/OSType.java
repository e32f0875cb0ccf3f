/*
 * Operating systems a Device can report, with Other as the catch-all.
 */
package io.s2.passerelle.zaltaro.app.android.bean;

public enum OSType {
	Android,
	iOS,
	Linux,
	MacOSX,
	Windows,
	Other
}
