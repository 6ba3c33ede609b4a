/*
 * Sets up each process of the app: attachBaseContext stores the instance and the process name in
 * statics, passes the base context to PluginHookManager and then starts the plugin environment.
 * onCreate then runs the hook manager's own onCreate, signals that the plugin is ready, turns on
 * performance tracking with logging off and starts statistics reporting. Android calls
 * attachBaseContext before onCreate, so the statics are set by the time onCreate runs.
 */
package com.selredex.double_another;

import android.app.Application;
import android.content.Context;

import com.selredex.double_another.util.IoUtils;
import com.selredex.double_another.util.SurvivalFeedbackSwitch;
import com.selredex.double_another.client.DockerProcess;
import com.selredex.helper.Log;
import com.selredex.helper.Performance;
import com.selredex.process.PluginEnvironment;
import com.selredex.sdk.report.QHConfig;
import com.selredex.sdk.report.QHStatAgent;
import com.selredex.sdk.report.ReportServerAddress;

import java.io.FileInputStream;

public class PluginApplication extends Application {
	private static final String logTag = PluginApplication.class.getSimpleName();

	public static PluginApplication getAppContext() {
		return instance;
	}

	/**
	 * Null until attachBaseContext runs, so getAppContext returns null before that.
	 */
	protected static PluginApplication instance;

	/**
	 * Read once per process from /proc/self/cmdline; null if the read failed or returned nothing.
	 */
	protected static String processName;

	/**
	 * Any Throwable from the reporting setup is logged and swallowed, so startup continues without
	 * statistics.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		PluginHookManager.getInstance().onCreate(getBaseContext());
		PluginEnvironment.notifyPluginReady(this);

		Performance.init(this);
		Performance.setLogEnabled(false);

		//360统计
		try {
			QHConfig.setReportServer(new ReportServerAddress("http://g.s.360.cn", "http://gf.s.360.cn", "http://gc.s.360.cn"));

			QHStatAgent.init(this);
			if (SurvivalFeedbackSwitch.isEnabled()) {
				QHStatAgent.survivalFeedback(this);
			}
		} catch (final Throwable e) {
			Log.e(logTag, "", e);
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		// Assigned first, so that code reached from the calls below through getAppContext already
		// sees this object.
		instance = this;
		processName = readProcessName();
		PluginHookManager.getInstance().attachBaseContext(base);
		super.attachBaseContext(base);
		PluginEnvironment.initPlugin(this);
	}

	public static String getProcessName() {
		Log.v(logTag, "process name: " + processName);
		return processName;
	}

	public static boolean isPluginProcess() {
		return DockerProcess.isVirtualProcess();
	}

	/**
	 * cmdline holds NUL-separated arguments, so the loop stops at the first NUL (read returns 0),
	 * at end of stream (-1) or once 256 bytes are stored. For "com.app:remote\0..." it returns
	 * "com.app:remote". If nothing is read or an error occurs it returns null, and the stream is
	 * closed in every case.
	 */
	private static String readProcessName() {
		FileInputStream in = null;
		try {
			in = new FileInputStream("/proc/self/cmdline");
			byte[] processName = new byte[256];
			int i = 0;
			int nextbyte;
			while ((nextbyte = in.read()) > 0 && i < processName.length) {
				processName[i++] = (byte) nextbyte;
			}
			if (i > 0) {
				return new String(processName, 0, i, "UTF-8");
			}
		} catch (Throwable e) {
			Log.e(logTag, e.getMessage(), e);
		} finally {
			IoUtils.closeQuietly(in);
		}
		return null;
	}
}
