/*
 * Builds the crash report Bundle and decides which SDK a throwable is blamed on. buildReportBundle
 * gathers metadata, device Build fields read by reflection, app version, the full stack trace
 * text, random and installation IDs, a timestamp, and the origin's SDK package, ID and version.
 * findOrigin tries the deepest cause first, then scans each stack from the top with classify. It
 * counts marker frames, partial and internal, so that only the first frame of each kind becomes a
 * marker, and it stops at the first frame that resolves to a real package. classify reads the
 * context's package name, so context must be set before it is called.
 */
package com.safedk.android.analytics.reporters;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.safedk.android.SafeDK;
import com.safedk.android.utils.DeviceUtils;
import com.safedk.android.utils.SdksMapping;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public abstract class ReportBase {
	protected static final String SAFEDK_PACKAGE = "com.safedk";
	public static final String APPLICATION = "application";
	/**
	 * This prefix and INTERNAL_PREFIX serve as the SDK package of marker origins; findOrigin
	 * compares against them with equals.
	 */
	public static final String PARTIAL_PREFIX = "com.safedk.partial!";
	public static final String INTERNAL_PREFIX = "com.safedk.internal!";
	protected static final String PREFETCH_CREATIVE_INFOS = "PREFETCH_CREATIVE_INFOS";
	protected static final String LOADED_URLS = "LOADED_URLS";
	private static final String PACKAGE_NAME = "PACKAGE_NAME";

	private static final String INSTALLATION_ID = "INSTALLATION_ID";
	private static final String REPORT_ID = "REPORT_ID";
	private static final String APP_VERSION_CODE = "APP_VERSION_CODE";
	private static final String APP_VERSION_NAME = "APP_VERSION_NAME";
	private static final String ANDROID_VERSION = "ANDROID_VERSION";
	private static final String APPLICATION_PACKAGE = "APPLICATION_PACKAGE";
	private static final String BUILD = "BUILD";
	private static final String STACK_TRACE = "STACK_TRACE";
	private static final String SDK = "SDK";
	private static final String SDK_UID = "SDK_UID";
	private static final String CAUSE = "CAUSE";
	private static final String USER_CRASH_DATE = "USER_CRASH_DATE";
	private static final String IS_ANDROID_LOW_MEMORY = "IS_ANDROID_LOW_MEMORY";
	private static final String SDK_VERSION = "SDK_VERSION";

	private static final String PARTIALS_PACKAGE = "com.safedk.android.internal.partials";
	private static final String SPECIAL_PACKAGE = "com.safedk.android.internal.special";
	private static final String SAFEDK_METHOD_MARKER = ".safedk_";
	private static final String INTERNAL_PACKAGE = "com.safedk.android.internal";
	private static final Set<String> IO_METHOD_NAMES = new HashSet<String>(Arrays.asList("read", "write", "close"));
	/**
	 * Matched together with a trailing dot in isIgnoredClass, so "java" covers "java.lang.Thread"
	 * but not a package such as "javafoo".
	 */
	private static final Set<String> IGNORED_PREFIXES = new HashSet<String>(Arrays.asList(
			// Android runtime
			"android",
			"androidx",
			"com.android",
			"dalvik",
			// Java.
			"java",
			"javax",
			"org.apache",
			"org.w3c",
			"org.xml",
			"org.xmlpull",
			// JSON
			"org.json",
			// Misc
			"junit.framework",
			"junit.runner"
	));

	/**
	 * The no-arg constructor fills this from the singleton only when one exists; otherwise it
	 * stays null.
	 */
	protected Context context = null;
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ";

	public ReportBase() {
		//noinspection ConstantConditions
		if(SafeDK.getInstance() != null) {
			context = SafeDK.getInstance().getContext();
		}
	}

	public ReportBase(Context context) {
		this.context = context;
	}

	/**
	 * Build's public fields are stored without a prefix and Build.VERSION's fields under
	 * "VERSION.", for example "VERSION.SDK_INT".
	 */
	private Bundle buildInfoBundle() {
		final Class<Build> buildClass = Build.class;
		final Bundle result = new Bundle();
		putStaticFields(buildClass, "", result);
		putStaticFields(Build.VERSION.class, "VERSION", result);
		return result;
	}

	/**
	 * field.get(null) reads static values; a field whose value is null, or whose read throws any
	 * exception, is left out of the bundle. Array values are stored as lists, and all other values
	 * as their toString.
	 */
	private void putStaticFields(@SuppressWarnings("rawtypes") Class cls, String prefix, Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		for (Field field : cls.getFields()) {
			StringBuilder key = new StringBuilder();
			if(prefix != null && prefix.length() > 0) {
				key.append(prefix).append('.');
			}
			key.append(field.getName());
			try {
				Object value = field.get(null);
				if (value != null) {
					if (field.getType().isArray()) {
						//noinspection unchecked
						bundle.putParcelableArrayList(key.toString(), new ArrayList(Arrays.asList((Object[]) value)));
					} else {
						bundle.putString(key.toString(), value.toString());
					}
				}
			} catch (IllegalArgumentException e) {
				sb.append("N/A");
			} catch (IllegalAccessException e) {
				sb.append("N/A");
			} catch (Exception e) {
				// Ignore
			}
		}
	}

	private boolean isIgnoredClass(String name) {
		boolean result = false;
		for(String prefix : IGNORED_PREFIXES) {
			if(name.startsWith(prefix + ".")) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * A fresh SimpleDateFormat is built on every call, because that class is not thread-safe; the
	 * pattern gives millisecond precision and a zone offset.
	 */
	private String timestamp() {
		return new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).format(System.currentTimeMillis());
	}

	/**
	 * Names the class of the deepest cause, plus the blamed frame when there is one; for example,
	 * a RuntimeException wrapping an IllegalStateException yields "class
	 * java.lang.IllegalStateException: " followed by the frame.
	 */
	private String describeCause(Throwable throwable, CrashOrigin origin) {
		Throwable cause = throwable;
		while (cause.getCause() != null) {
			cause = cause.getCause();
		}

		StringBuilder result = new StringBuilder();
		result.append(cause.getClass().toString());
		if(origin != null) {
			result.append(": ").append(origin.getFrame().toString());
		}

		return result.toString();
	}

	/**
	 * True when the frame's source file name starts with any known SDK name; a frame with no file
	 * name is never treated as an SDK file.
	 */
	private boolean isSdkFileFrame(StackTraceElement frame) {
		boolean result = false;
		String fileName = frame.getFileName();
		if(fileName != null) {
			for(String name : SdksMapping.getAllSdkNames()) {
				if(fileName.startsWith(name)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * && binds tighter than ||, so this is true for a frame in the special package, for a frame in
	 * the partials package whose file is an SDK file, or for any method name containing
	 * ".safedk_".
	 */
	private boolean isSafedkInternal(StackTraceElement frame) {
		return
				frame.getClassName().startsWith(SPECIAL_PACKAGE) ||
						frame.getClassName().startsWith(PARTIALS_PACKAGE) && isSdkFileFrame(frame) ||
						frame.getMethodName().contains(SAFEDK_METHOD_MARKER)
				;
	}

	/**
	 * Matches read, write or close frames in the internal package only.
	 */
	private boolean isInternalIoCall(StackTraceElement frame) {
		return
				frame.getClassName().startsWith(INTERNAL_PACKAGE) &&
						IO_METHOD_NAMES.contains(frame.getMethodName())
				;
	}

	/**
	 * origin must be non-null, because its package is read directly; NameNotFoundException comes
	 * from looking up this app's own package info.
	 */
	protected Bundle buildReportBundle(Throwable throwable, CrashOrigin origin)
			throws PackageManager.NameNotFoundException {
		final Bundle result = new Bundle();
		Bundle analytics = SafeDK.getInstance().getMetaData().toBundle();
		result.putBundle("metaData", analytics);

		final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		result.putBundle("BUILD", buildInfoBundle());
		result.putString("ANDROID_VERSION", Build.VERSION.RELEASE);
		result.putString("APP_VERSION_CODE", Integer.toString(packageInfo.versionCode));
		result.putString("APP_VERSION_NAME", packageInfo.versionName);
		result.putString("APPLICATION_PACKAGE", context.getPackageName());
		result.putString("PACKAGE_NAME", context.getPackageName());
		result.putString("STACK_TRACE", stackTraceOf(throwable.getMessage(), throwable));
		result.putString("REPORT_ID", UUID.randomUUID().toString());
		result.putString("INSTALLATION_ID", SafeDK.getInstance().getUserId());
		result.putString("USER_CRASH_DATE", timestamp());
		result.putString("SDK", origin.getSdkPackage());
		result.putString("CAUSE", describeCause(throwable, origin));
		result.putBoolean("IS_ANDROID_LOW_MEMORY", DeviceUtils.isLowMemory(context));

		String sdkUuid = SdksMapping.getSdkUUIDByPackage(origin.getSdkPackage());
		// Falls back to the package itself when the mapping has no ID for it.
		result.putString("SDK_UID", (sdkUuid == null) ? origin.getSdkPackage() : sdkUuid);
		String sdkVersion = SafeDK.getInstance().getSdkVersion(origin.getSdkPackage());
		// SDK_VERSION is left out entirely when no version is known.
		if(!TextUtils.isEmpty(sdkVersion)) {
			result.putString("SDK_VERSION", sdkVersion);
		}
		return result;
	}

	/**
	 * Passing true for both flags turns off marker classification, so frames in this library's
	 * package always map to SAFEDK_PACKAGE.
	 */
	public CrashOrigin classify(StackTraceElement frame) {
		return classify(frame, true, true);
	}

	/**
	 * Checks run in a fixed order: the app's own package, then this library's package, then the
	 * SDK class mapping, and finally any class outside the ignored prefixes, which gets an origin
	 * with no SDK. Only an ignored platform class returns null.
	 */
	public CrashOrigin classify(StackTraceElement frame, boolean partialSeen, boolean internalSeen) {
		CrashOrigin result = null;

		String className = frame.getClassName();
		if(className.startsWith(context.getPackageName())) {
			result = new CrashOrigin(frame);
		} else {
			if(className.startsWith(SAFEDK_PACKAGE)) {
				// A marker is handed out only while none of its kind has been seen; a second
				// matching frame falls through to SAFEDK_PACKAGE, which ends the scan in
				// findOrigin.
				if(!partialSeen && isSafedkInternal(frame)) {
					result = new CrashOrigin(frame, PARTIAL_PREFIX);
				} else if(!internalSeen && isInternalIoCall(frame)) {
					result = new CrashOrigin(frame, INTERNAL_PREFIX);
				} else {
					result = new CrashOrigin(frame, SAFEDK_PACKAGE);
				}
			} else {
				// try the other SDKs
				String sdkId = SdksMapping.getSdkPackageByClass(className);
				if(!TextUtils.isEmpty(sdkId)) {
					result = new CrashOrigin(frame, sdkId);
				} else {
					// classes outside the ignored platform prefixes are still reported
					if(!isIgnoredClass(className)) {
						result = new CrashOrigin(frame);
					}
				}
			}
		}
		return result;
	}

	public CrashOrigin findOrigin(Throwable throwable) {
		CrashOrigin result = null;

		if(throwable != null) {
			// Recursing first means the deepest cause that yields any origin wins over the frames
			// of the outer exceptions.
			result = findOrigin(throwable.getCause());
			if(result == null) {
				final StackTraceElement[] stack = throwable.getStackTrace();
				int partialNest = 0;
				int internalNest = 0;
				for (int i = 0; i < stack.length; ++i) {
					// For a stack [partials frame in an SDK file, app frame], the first frame
					// yields PARTIAL_PREFIX and partialNest becomes 1; the app frame then gets
					// frame index 1 and ends the loop.
					final CrashOrigin origin = classify(stack[i], partialNest > 0, internalNest > 0);
					if(origin != null) {
						result = origin;
						if(result.getSdkPackage().equals(PARTIAL_PREFIX)) {
							partialNest++;
						} else if(result.getSdkPackage().equals(INTERNAL_PREFIX)) {
							internalNest++;
						} else {
							// If no other origin follows a marker, that marker origin is returned
							// with no frame index set.
							result.setFrameIndex(i);
							break;
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Prints the message, then the trace of each throwable in the cause chain; because
	 * printStackTrace already includes "Caused by" sections, each cause appears again after its
	 * parent's full trace.
	 */
	protected String stackTraceOf(String message, Throwable throwable) {
		final StringWriter out = new StringWriter();
		final PrintWriter printer = new PrintWriter(out);
		if(message != null && !TextUtils.isEmpty(message)) {
			printer.println(message);
		}
		Throwable working = throwable;
		while (working != null) {
			working.printStackTrace(printer);
			working = working.getCause();
		}
		final String result = out.toString();
		printer.close();

		return result;
	}
}
