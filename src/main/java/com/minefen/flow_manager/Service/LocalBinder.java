/*
 * Binder returned to bound clients; getService hands back the BackService instance given at
 * construction.
 */
package com.minefen.flow_manager.Service;

import android.os.Binder;

public class LocalBinder extends Binder {
	final BackService service ;
	public LocalBinder(BackService hostService) {
		this.service = hostService;
	}
	public BackService getService() { 
		return service;
	}
}
