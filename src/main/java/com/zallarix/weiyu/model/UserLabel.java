/*
 * Pairs a label's text with a type capped at 4, so type 7 becomes 4.
 */
package com.zallarix.weiyu.model;

public class UserLabel {
	public int lblType;
	public String lblInfo;

	public UserLabel(int type, String info) {
		lblInfo = info;
		lblType = type > 4 ? 4 : type;
	}
}
