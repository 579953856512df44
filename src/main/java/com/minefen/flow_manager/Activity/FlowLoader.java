/*
 * Background thread that runs Set.loadData and stores its result in Set.loadedData.
 */
package com.minefen.flow_manager.Activity;

/**
 * 在后台线程中加载数据
 *
 */
class FlowLoader extends Thread {

	final Set setActivity;

	FlowLoader(Set activity) {
		setActivity = activity;
	}

	public void run() {
		setActivity.loadedData = setActivity.loadData();
	}
}
