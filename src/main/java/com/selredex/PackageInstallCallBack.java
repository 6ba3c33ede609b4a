/*
 * Receives package install events through an IPC stub; every callback body is empty, so started,
 * progress and finished events are ignored.
 */
package com.selredex;

import android.content.Context;

import com.selredex.double_another.plugin.IPackageInstallCallback;

public class PackageInstallCallBack extends IPackageInstallCallback.Stub {
	
	/**
	 * Context kept from construction; no callback here reads it.
	 */
	final Context context;

	public PackageInstallCallBack(Context context) {
		this.context = context;
	}

	@Override public void onStarted(String pkgName) {

	}

	@Override public void onProgress(String pkgName, int progress) {

	}

	@Override public void onFinished(String pkgName, boolean isSuccess) {

	}


}
