package com.minefen.flow_manager.View;

import android.app.ActivityManager;

import java.util.Comparator;

/**
 * Orders ActivityManager running-process entries by ascending uid, returning -1, 0 or 1. It casts
 * both arguments, so any other type throws ClassCastException.
 */
public class UidComparator implements Comparator{

	@Override
	public int compare(Object o1, Object o2) {
		int uid_1 = ((ActivityManager.RunningAppProcessInfo)o1).uid ;
		int uid_2 = ((ActivityManager.RunningAppProcessInfo)o2).uid ;
		int result = 0 ;
		if(uid_1 > uid_2) result = 1 ;
		else if(uid_1 == uid_2) result = 0 ;
		else result = -1 ;
		return result;
	}

}
