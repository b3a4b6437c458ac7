/*
 * Records voice through the app's VoiceRecorder, with a callback whose three methods do nothing,
 * so a non-null callback is set from construction on.
 */
package com.zallarix.lib.tool;

import android.content.Context;

import com.zallarix.weiyu.utils.VoiceRecorder;

/**
 * 旧界面的录音，即程序的VoiceRecorder（录音写到WAV_NAME，写完后通知lock）；
 * 旧界面不用录音回调，这里设一个空回调。
 */
public class VoiceTool extends VoiceRecorder {

	public VoiceTool(Context context) {
		super(context);
		setCallback(new IRecordCallback() {
			public void onRestart() {
			}

			public void beginRecord() {
			}

			public void recordSuc() {
			}
		});
	}
}
