/*
 * Base for parsed models: a success flag and error text, both null until set.
 */
package com.zallarix.lib.modal;

public class WyModal {
	public Boolean isSuc;
	public String errMsg;
}
