/*
 * Value key for the notification record map: two keys are equal when vuid, id, package name and
 * tag all match, with a null string equal only to another null.
 */
package com.selredex.double_another.service;

import android.text.TextUtils;

public class NotificationKey {
	@Override
	public final boolean equals(Object other) {
		return other instanceof NotificationKey && vuid == ((NotificationKey) other).vuid
				&& id == ((NotificationKey) other).id && TextUtils.equals(tag, ((NotificationKey) other).tag)
				&& TextUtils.equals(packageName, ((NotificationKey) other).packageName);
	}

	@Override
	public final int hashCode() {
		// Sums the same four fields that equals compares, with nulls adding nothing, so equal keys
		// always hash alike.
		int r = vuid + id;
		if (null != packageName)
			r += packageName.hashCode();
		if (null != tag)
			r += tag.hashCode();
		return r;
	}

	public NotificationKey(int vuid, String packageName, int id, String tag) {
		this.vuid = vuid;
		this.packageName = packageName;
		this.id = id;
		this.tag = tag;
	}

	/**
	 * Fields are public and mutable; changing one while the key sits in a map stops that entry
	 * from being found.
	 */
	public String packageName;
	public int id;
	public String tag;
	public int vuid;
}
