/*
 * Keeps a map from a notification's vuid, package name, id and tag to a DroidNotificationRecord
 * holding the id and tag it is posted under. getOrCreateRecord looks up a record or makes one.
 * cancelNotification cancels every recorded notification of one package through the system
 * NotificationManager and drops those records. removeNotificationRecord drops a single record
 * without cancelling anything. All three lock the records map, so their updates to it and to
 * nextId never interleave across threads.
 */
package com.selredex.double_another.service;

import android.app.NotificationManager;
import android.content.Context;
import android.text.TextUtils;

import com.selredex.helper.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DroidNotificationManager {
	private String TAG = DroidNotificationManager.class.getSimpleName();

	private Context context;
	/**
	 * Raw map from NotificationKey to DroidNotificationRecord; it is also the lock object for
	 * every read and write, so it must never be reassigned.
	 */
	private HashMap records;
	private NotificationManager notificationManager;
	/**
	 * Last local id handed out; starts at 0 and only changes inside the records lock.
	 */
	private int nextId;

	public DroidNotificationManager(Context context) {
		this.context = context;
		this.notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
		this.records = new HashMap();
		// With nextId at 0 here, the first untagged record gets id 1.
		this.nextId = 0;
	}

	public DroidNotificationRecord getOrCreateRecord(int vuid, String packageName, int id, String tag) {
		Log.i(TAG, "vuid = " + vuid + "  packagename = " + packageName + "  id = " + id + " tag = " + tag);
		DroidNotificationRecord record = null;

		// The key keeps the caller's original id and tag, so later calls with the same four values
		// find the same record.
		NotificationKey key = new NotificationKey(vuid, packageName, id, tag);

		synchronized (records) {
			try {
				record = (DroidNotificationRecord) records.get(key);

				if (record == null) {
					// Untagged notifications get a fresh local id; tagged ones keep their id and get a unique tag
					if (tag == null) {
						// Ids rise by one per new untagged record in this instance: the first gets
						// 1, the next 2, whatever id the caller passed.
						record = new DroidNotificationRecord(nextId + 1, tag);
						nextId = nextId + 1;
					} else {
						// Example: vuid 3, package "p", tag "t" and id 7 give the tag "3_p_t_7",
						// so the same tag from two vuids or two ids never collides.
						record = new DroidNotificationRecord(id, String.format("%d_%s_%s_%d", vuid, packageName, tag, id));
					}
					records.put(key, record);
				}

			} catch (Throwable e) {
				// Any failure gives null, so callers must check the result before using it.
				record = null;
			}
		}
		return record;
	}

	/**
	 * Cancels by package across all vuids and empties those map entries, so a later
	 * getOrCreateRecord for them builds a new record.
	 */
	public void cancelNotification(int id, String packageName) {
		Log.i(TAG, "cancelNotification id =" + id + "  packagename = " + packageName);
		synchronized (records) {
			try {
				Iterator iterator = records.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry entry = (Map.Entry) iterator.next();

					NotificationKey key = (NotificationKey) entry.getKey();
					DroidNotificationRecord value = (DroidNotificationRecord) entry.getValue();
					// Matching is by package name only; the id argument is used only in the log
					// line, and key ids, tags and vuids are ignored.
					if (TextUtils.equals(packageName, key.packageName)) {
						Log.i(TAG, "value.tag = " + value.tag + "  id = " + value.id);
						// Cancels with the record's local id and tag, the ones the notification
						// was posted under, not the caller's originals.
						notificationManager.cancel(value.tag, value.id);
						// Removing through the iterator keeps the loop from throwing
						// ConcurrentModificationException.
						iterator.remove();
					}
				}
			} catch (Exception e) {}
		}
	}

	public void removeNotificationRecord(int vuid, String packageName, int id, String tag) {
		Log.i(TAG, "removeNotificationRecord id =" + id + "  tag = " + tag + "  packagename" + packageName);
		NotificationKey key = new NotificationKey(vuid, packageName, id, tag);
		synchronized (records) {
			try {
				// A missing key leaves the map unchanged; the posted notification stays on screen.
				records.remove(key);
			} catch (Exception e) {}
		}
	}
}
