/*
 * Runs the background service's polling loop on its own thread for as long as the host's
 * serviceReady flag stays true. Each pass may reset the usage cycle, then records usage only when
 * the network type update succeeds. After a recorded pass it runs the threshold checks and the
 * remote tick, then advances the memo timer and sleeps. When the loop ends it sends a service-stop
 * alert with a value of 0.
 */
package com.minefen.flow_manager.Service;

import android.util.Log;

class MonitorThread extends Thread {
	final BackService host;
	MonitorThread(BackService host) {
	    this.host = host;
	}

	@Override
	public void run() {
	    while (host.serviceReady) {
		try {
		    // 檢查是否過了週期反覆
		    if (host.detectFlow) { host.checkAndResetCycle(); }

		    // 記錄流量並檢查各種門檻是否達到
		    if (host.updateNetworkType()){
		    	if (host.recordFlowUsage()) {
		    		if (host.detectFlow) { host.checkFlowThresholds(); }
		    		if( host.remoteMode){ host.onRemoteTick(); }
		    	}
		    }

		    // 螢幕開啟時每1秒，關閉時每15秒執行一次
		    int sleepinterval 
		    = !host.powerManager.isScreenOn()? 
		    		15000:
		    		1000 ; 
		    if (host.memoEnabled) {host.advanceMemoTimer(sleepinterval); }
		    Thread.sleep(sleepinterval); // 暫停一段時間再繼續

		} catch (Exception ex) {
			// An exception is logged here and the loop goes on with its next pass, so one failed
			// pass does not end monitoring.
			Log.d("TestService", "dojobError");
		    ex.printStackTrace();
		}
	    }
	    host.sendNotification(FlowAlert.SERVICE_STOP_ERROR , 0L);
	} // end mthd run();
}
