/*
 * Handler built with the thread's default looper. On any message it waits 100 ms, then makes
 * ReleaseMemo show its result dialog and stop itself.
 */
package com.minefen.flow_manager.Service;

import android.os.Handler;
import android.os.Message;

class ReleaseHandler extends Handler{
	final ReleaseMemo memo ;
	ReleaseHandler(ReleaseMemo memo){
		super();
		this.memo = memo;
	}
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		try {
			Thread.sleep(100); // 等待記憶體釋放後再量測
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		memo.showResultDialog();
	}
}
