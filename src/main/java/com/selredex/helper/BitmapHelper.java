/*
 * Static utilities for several jobs: copying, reading, writing and recursively deleting files; an
 * install-info text file that writeInstallInfo produces and readInstallInfo parses in the same
 * field order; MD5 hex digests; package and ROM checks; and drawing a badge onto an icon. One
 * helper builds a plugin context whose asset manager gains the plugin APK path through reflection.
 * The methods share no state beyond the log tag and the hex digit table. Some throw IOException to
 * the caller, while others print or log the failure and return null or nothing.
 */
package com.selredex.helper;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.selredex.double_another.R;
import com.selredex.double_another.drawable.SuperscriptDrawable;
import com.selredex.double_another.plugin.PackageSetting;
import com.selredex.double_another.util.DensityUtils;
import com.selredex.helper.compat.CustPackageInfo;
import com.selredex.helper.compat.SystemPropertiesCompat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class BitmapHelper {
	private static final String TAG = BitmapHelper.class.getSimpleName();

	/**
	 * Copies only when dstPath/fileName does not exist yet, so an existing file is never
	 * overwritten. Only the last directory level is created. Errors are printed, not thrown, and
	 * a partial file is deleted, so a later call copies again.
	 */
	public static void copyAssetToFile(Context ctx, String assetName,
			String dstPath, String fileName) {
		InputStream is = null;
		OutputStream os = null;
		// The do/while(false) lets the existing-file check break straight to the end without a
		// nested if.
		do {
			String filePath = dstPath + File.separator + fileName;
			File f = new File(dstPath);
			if (!f.exists()) {
				f.mkdir();
			}
			f = new File(filePath);
			if (f.exists()) {
				break;
			}
			try {
				is = ctx.getResources().getAssets().open(assetName);
				os = new FileOutputStream(filePath);
				// buffer size 2K
				byte[] buf = new byte[2 * 1024];
				int len = 0;
				// Copies until read returns 0 or less; -1 marks the end of the asset stream.
				while ((len = is.read(buf)) > 0) {
					os.write(buf, 0, len);
				}
			} catch (Exception e) {
				e.printStackTrace();
				f.delete();
			} finally {
				try {
					if (null != os) {
						os.close();
					}
					if (null != is) {
						is.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} while (false);
	}

	/**
	 * 复制文件,调用该函数必须捕获异常
	 */
	public static void copyFile(String oldPath, String newPath)
			throws IOException {
		// Overwrites newPath. Open, read/write and final flush errors reach the caller, but errors
		// while closing are ignored.
		BufferedInputStream bin = null;
		BufferedOutputStream bou = null;
		try {
			bin = new BufferedInputStream(new FileInputStream(oldPath));
			bou = new BufferedOutputStream(new FileOutputStream(newPath));
			byte[] b = new byte[8192];// 设置缓冲区大小
			int len = 0;
			while ((len = bin.read(b)) != -1) {
				bou.write(b, 0, len);
			}
			bou.flush();
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} finally {
			if (bin != null) {
				try {
					bin.close();
				} catch (Exception e) {
				}
			}
			if (bou != null) {
				try {
					bou.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Writes four lines, then the enabled flag (1 or 2) as a single char via Writer.write(int),
	 * then uid and versionCode as decimal lines. readInstallInfo reads them back in this exact
	 * order, so both methods must change together. FileWriter replaces earlier contents.
	 */
	public static void writeInstallInfo(PackageInfo info, String path,
			boolean enabled) {
		File file = new File(path);
		BufferedWriter writer = null;
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			writer = new BufferedWriter(new FileWriter(file));
			writer.write(info.packageName);
			writer.newLine();
			writer.write(info.applicationInfo.sourceDir);
			writer.newLine();
			writer.write(info.applicationInfo.nativeLibraryDir);
			writer.newLine();
			writer.write(info.versionName);
			writer.newLine();
			if (enabled) {
				writer.write(1);
			} else {
				writer.write(2);
			}
			writer.write(String.valueOf(info.applicationInfo.uid));
			writer.newLine();
			// No newline follows versionCode, so it is the last line, and readLine still returns
			// it at end of file.
			writer.write(String.valueOf(info.versionCode));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns null on IOException, and when the file ends before its uid and versionCode lines.
	 */
	public static CustPackageInfo readInstallInfo(File file) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));

			CustPackageInfo info = new CustPackageInfo();
			info.applicationInfo = new ApplicationInfo();
			info.packageName = reader.readLine();
			info.applicationInfo.sourceDir = reader.readLine();
			info.applicationInfo.nativeLibraryDir = reader.readLine();
			info.versionName = reader.readLine();
			// One char, matching writer.write(int) in writeInstallInfo; the rest of its line is the uid.
			info.enabledFlag = reader.read();
			// Non-digit uid or versionCode text throws NumberFormatException, which also ends in
			// the null return below.
			info.applicationInfo.uid = Integer.parseInt(reader.readLine());
			info.versionCode = Integer.parseInt(reader.readLine());
			Log.i(TAG, "read install appinfo:packageName=" + info.packageName
					+ "  sourceDir=" + info.applicationInfo.sourceDir
					+ "  versionName=" + info.versionName + "  versionCode="
					+ info.versionCode + " uid=" + info.applicationInfo.uid);
			return info;
		} catch (IOException | NumberFormatException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		return null;
	}

	public static void deletePath(String path) {
		File f = new File(path);
		deleteRecursively(f);
	}

	/**
	 * Children are deleted first because File.delete fails on a non-empty directory. Failed
	 * deletes, and directories that cannot be listed, are not reported.
	 */
	private static void deleteRecursively(File f) {
		if (f.isDirectory()) {
			File[] files = f.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				deleteRecursively(files[i]);
			}
		}
		f.delete();
	}

	/**
	 * Replaces the file's contents with data. Open and write errors propagate, but a failure while
	 * closing is ignored.
	 */
	public static void writeBytes(File app, byte[] data) throws IOException {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(app);
			out.write(data);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ex) {
				}
			}
		}
	}

	/**
	 * Loads the whole file into memory through an 8 KB buffer; an empty file gives a zero-length
	 * array. Open and read errors propagate to the caller.
	 */
	public static byte[] readBytes(File file) throws IOException {
		FileInputStream inStream = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			inStream = new FileInputStream(file);
			byte[] ar = new byte[8 * 1024];
			int len = -1;
			while ((len = inStream.read(ar)) != -1) {
				baos.write(ar, 0, len);
			}
			byte[] data = baos.toByteArray();
			baos.close();
			return data;
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Returns the 32-character uppercase hex MD5 of data, or null if the MD5 algorithm is
	 * unavailable.
	 */
	public static String md5(byte[] data) {
		String result = null;
		try {
			MessageDigest instance = MessageDigest.getInstance("MD5");
			result = toHex(instance.digest(data));
		} catch (NoSuchAlgorithmException ex) {
			Log.e(TAG, "Md5 Fail");
		}
		return result;
	}

	private static final char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/**
	 * Each byte becomes two uppercase hex digits, high nibble first. For 0x3A, (0x3A & 0xf0) >> 4
	 * = 3 and 0x3A & 0xf = 10, giving "3A". For the negative byte -1, the mask gives 240 >> 4 =
	 * 15, so the result is "FF" and the index stays in range.
	 */
	private static String toHex(byte[] s) {
		StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < s.length; i++) {
			buffer.append(HEX_DIGITS[(s[i] & 0xf0) >> 4]);
			buffer.append(HEX_DIGITS[s[i] & 0xf]);
		}
		return buffer.toString();
	}

	/**
	 * True only when the ro.build.uiversion property is non-empty and begins with "360"; an empty
	 * or absent value gives false.
	 */
	public static boolean is360Rom() {
		String rom = SystemPropertiesCompat.get("ro.build.uiversion", "");
		if (rom != null && rom.length() > 0) {
			return rom.startsWith("360");
		}
		return false;
	}

	/**
	 * Creates a context for the package, then calls AssetManager.addAssetPath by reflection to add
	 * the source APK recorded in packageSetting to that context's assets. Every failure is
	 * printed. The result is null if no context was created, or a context without the extra asset
	 * path if a later step failed.
	 */
	public static Context createPluginContext(Context context,
			PackageSetting packageSetting, String packageName) {
		Context pluginContext = null;
		try {
			PackageInfo pluginInfo = packageSetting.getPackageInfo(packageName, 0);
			pluginContext = context.createPackageContext(packageName,
					Context.CONTEXT_IGNORE_SECURITY);
			AssetManager ass = pluginContext.getAssets();
			Method method = ass.getClass().getMethod("addAssetPath", String.class);
			method.invoke(ass, pluginInfo.applicationInfo.sourceDir);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pluginContext;
	}

	/**
	 * Copies the listed fields into a new RunningServiceInfo. Object fields such as service,
	 * clientPackage and process are shared references, not copies.
	 */
	public static ActivityManager.RunningServiceInfo copyRunningServiceInfo(
			ActivityManager.RunningServiceInfo info) {
		ActivityManager.RunningServiceInfo dst = new ActivityManager.RunningServiceInfo();
		dst.activeSince = info.activeSince;
		dst.service = info.service;
		dst.clientCount = info.clientCount;
		dst.clientLabel = info.clientLabel;
		dst.clientPackage = info.clientPackage;
		dst.crashCount = info.crashCount;
		dst.flags = info.flags;
		dst.foreground = info.foreground;
		dst.lastActivityTime = info.lastActivityTime;
		dst.pid = info.pid;
		dst.process = info.process;
		dst.restarting = info.restarting;
		dst.started = info.started;
		dst.uid = info.uid;
		return dst;
	}

	/**
	 * Draws sourceBitmap onto a new ARGB_8888 bitmap of the same size and paints the superscript
	 * badge over it with a 6dp margin. The result is then enlarged by scaleBitmap.
	 */
	public static Bitmap addSuperscript(final Context context,
			Bitmap sourceBitmap) {
		SuperscriptDrawable superScript = new SuperscriptDrawable(BitmapFactory.decodeResource(
				context.getResources(),
				R.drawable.main_grid_item_pkg_icon_superscript));
		superScript.setMargin(DensityUtils.dpToPx(context, 6));

		Bitmap result = Bitmap.createBitmap(sourceBitmap.getWidth(),
				sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawBitmap(sourceBitmap, 0, 0, paint);
		superScript.draw(canvas);
		return scaleBitmap(result);
	}

	private static Bitmap scaleBitmap(Bitmap newBitmap) {
		Matrix matrix = new Matrix();
		// Scaling by 1.5 on both axes turns, for example, a 96x96 bitmap into 144x144; the filter
		// flag smooths the enlarged pixels.
		matrix.postScale(1.5f, 1.5f);
		return Bitmap.createBitmap(newBitmap, 0, 0,
				newBitmap.getWidth(), newBitmap.getHeight(), matrix, true);
	}

	public static boolean isSystemApp(PackageInfo pInfo) {
		return ((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
	}

	/**
	 * 鉴别系统中是否具有Google服务
	 *
	 * @param context
	 * @return true 具有Google服务，false 不具有Google服务或者Google服务不完整
	 */
	public static final boolean hasGoogleServices(Context context) {
		// Starts true and turns false at the first of the three packages that is not installed, so
		// all three must be present.
		boolean result = true;
		PackageManager pm = context.getPackageManager();
		String[] packages = new String[] {
				"com.google.android.gsf", "com.google.android.gsf.login",
				"com.google.android.gms" };
		for (int i = 0; i < packages.length; i++) {
			PackageInfo pi = getPackageInfoOrNull(pm, packages[i]);
			if (pi == null) {
				result = false;
				break;
			}
		}
		return result;
	}

	/**
	 * Returns null instead of throwing when the package is not installed, logging the exception
	 * message as a warning.
	 */
	public static PackageInfo getPackageInfoOrNull(PackageManager pm,
			String packageName) {
		PackageInfo pi = null;
		try {
			pi = pm.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, e.getMessage());
		}
		return pi;
	}
}
