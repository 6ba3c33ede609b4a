/*
 * Keeps named integer counters in the private "app_statistics" SharedPreferences file. increment,
 * getCount and reset each open that file, and all three are synchronized on the class, so the
 * read-then-write in increment cannot interleave with another of these calls.
 */
package com.selredex.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用内部记录统计，不上报统计到后台
 *
 */
public class AppStatistics {

	public synchronized static void increment(Context context, String key) {
		SharedPreferences sp = context.getSharedPreferences(
				"app_statistics",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// A missing key reads as 0, so the first increment stores 1. commit writes synchronously,
		// before the class lock is released.
		int value = sp.getInt(key, 0);
		editor.putInt(key, ++value);
		editor.commit();
	}
	
	public synchronized static int getCount(Context context, String key) {
		SharedPreferences sp = context.getSharedPreferences(
				"app_statistics",
				Context.MODE_PRIVATE);
		return sp.getInt(key, 0);
	}
	
	public synchronized static void reset(Context context, String key) {
		SharedPreferences sp = context.getSharedPreferences(
				"app_statistics",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.remove(key);
		editor.commit();
	}
}
