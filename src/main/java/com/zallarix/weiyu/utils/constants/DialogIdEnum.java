package com.zallarix.weiyu.utils.constants;

/**
 * 跟view中的dialog的id一致
 * @ClassName: DialogIdEnum
 *
 */
public class DialogIdEnum {

	// 弹出登陆框
	public static final int POP_LOGIN = 0x100;
}
