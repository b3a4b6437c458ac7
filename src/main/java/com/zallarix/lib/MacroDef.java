/*
 * Shared constants: an edit-mode code, an intent extra key and the log tag.
 */
package com.zallarix.lib;

public class MacroDef {

    public static int EDIT_MODAL = 3;    //编辑模式


    public static final String EXTRA_VID_KEY = "EXTRA_VID_KEY";
    public static final String LOG_TAG = "lwy.weiyu";
}
