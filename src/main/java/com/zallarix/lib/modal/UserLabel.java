/*
 * Pairs a label type code with its text.
 */
package com.zallarix.lib.modal;

public class UserLabel {
	public int lblType;
	public String lblInfo;
	public UserLabel(int type, String info) {
		this.lblInfo = info;
		this.lblType = type;
	}
}
