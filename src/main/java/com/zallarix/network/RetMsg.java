/*
 * Adds no behaviour; passes the response string to RetMessage.
 */
package com.zallarix.network;

import com.zallarix.weiyu.model.RetMessage;

/**
 * 接口返回的{code, msg}，同程序的RetMessage。
 */
public class RetMsg extends RetMessage {
	public RetMsg(String response) {
		super(response);
	}
}
