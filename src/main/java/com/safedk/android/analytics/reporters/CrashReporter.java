/*
 * Acts as a thread's uncaught-exception handler which, while the static active flag is on, finds
 * the SDK a crash came from, builds a report and posts it as JSON to the server's crash path, then
 * hands the crash to the previous handler. The post runs on a new thread while the crashing thread
 * polls the volatile reportSent flag for up to two seconds. If no success is seen by then, the
 * report is written to an app-private file with the safedk_crash_ prefix. sendUnsentReports later
 * reads up to three such files on a background thread, posts each one and deletes it.
 */
package com.safedk.android.analytics.reporters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.safedk.android.SafeDK;
import com.safedk.android.a.HttpConnection;
import com.safedk.android.analytics.StatsCollector;
import com.safedk.android.internal.AppStateTracker;
import com.safedk.android.utils.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashReporter extends ReportBase implements Thread.UncaughtExceptionHandler {
	/**
	 * Null means no outcome yet. sendReport sets it, from the sending thread, and reportCrash polls
	 * it.
	 */
	private volatile Boolean reportSent = null;

	private static final String TAG = "CrashReporter";
	private static final String REPORT_PATH = "/api/v1/reports/crash";
	/**
	 * Used both as the crashing thread's total wait and as the connect and read timeouts of each
	 * post.
	 */
	private static final int REPORT_TIMEOUT_MS = 2000; // 2 seconds
	private static final int MAX_REPORTS_TO_SEND = 3;

	private static final String CAUGHT_EXCEPTION = "CAUGHT_EXCEPTION";

	protected final String name;

	private final Thread.UncaughtExceptionHandler defaultHandler;
	/**
	 * Static, so one setActiveMode call governs every instance; while it is false,
	 * uncaughtException only forwards the crash and logCaughtException logs nothing.
	 */
	private static boolean active = false;

	/**
	 * Leaves context to the ReportBase no-arg constructor, and leaves no previous handler to
	 * forward to.
	 */
	public CrashReporter() {
		defaultHandler = null;
		name = "";
	}

	public CrashReporter(Context context, final Thread.UncaughtExceptionHandler defaultHandler, String name) {
		super(context);
		this.defaultHandler = defaultHandler;
		this.name = name;
	}

	/**
	 * Converts recursively: a nested Bundle such as the BUILD bundle becomes a nested JSONObject,
	 * and any other value is put as it is; a key whose put throws JSONException is dropped from
	 * the result.
	 */
	private JSONObject toJson(Bundle data) {
		JSONObject result = new JSONObject();
		for(String key : data.keySet()) {
			try {
				final Object o = data.get(key);
				if(o instanceof Bundle) {
					final JSONObject nested = toJson((Bundle)o);
					result.put(key, nested);
				} else {
					result.put(key, o);
				}
			} catch (JSONException e) {
				// Ignore
			}
		}
		return result;
	}

	/**
	 * Writes the whole JSON text into an app-private file under the given name, replacing any
	 * earlier content; failures are only logged, and the writer is closed in finally.
	 */
	private void storeReport(final String name, Bundle report) {
		OutputStreamWriter writer = null;
		try {
			writer = new OutputStreamWriter(context.openFileOutput(name, Context.MODE_PRIVATE));
			writer.write(toJson(report).toString());
		} catch (UnsupportedEncodingException e1) {
			Logger.e(TAG, "Storing crash report failed", e1);
		} catch (IOException e1) {
			Logger.e(TAG, "Storing crash report failed", e1);
		} catch (Exception e1) {
			Logger.e(TAG, "Storing crash report failed", e1);
		} finally {
			try {
				if(writer != null) {
					writer.close();
				}
			} catch (IOException e1) {
				Logger.e(TAG, "Storing crash report failed", e1);
			}
		}
	}

	private void reportCrash(final Throwable throwable, final CrashOrigin cause, Boolean isCaught) throws InterruptedException {
		Logger.d(TAG, "Exception by " + cause.getSdkPackage());
		Logger.d(TAG, "Exception message: " + throwable.getMessage());
		try {
			final Bundle data = createCrashBundle(throwable, cause, isCaught);

			// Sending on its own thread lets the crashing thread cap its wait; sendReport's final
			// assignment to reportSent is what ends the polling loop below.
			new Thread(new Runnable() {
				@Override
				public void run() {
					sendReport(toJson(data));
				}
			}).start();


			// wait (for up to the timeout) for report send to complete
			long timeStarted = System.currentTimeMillis();
			// Polls every 100 ms for up to 2000 ms; a report not sent by then is stored.
			while (reportSent == null && System.currentTimeMillis() - timeStarted < REPORT_TIMEOUT_MS){
				Thread.sleep(100);
			}

			// A null value means the two seconds ran out, and false means the post failed; both
			// cases store the report under a name that listUnsentFiles later matches by prefix.
			if (reportSent == null || !reportSent) {
				// send failed, try store
				String reportName = "safedk_crash_" + timeStarted;
				storeReport(reportName, data);
			}

		} catch (PackageManager.NameNotFoundException e) {
			Logger.e(TAG, "Failed to report uncaught crash", e);
		} catch (Throwable e) {
			Logger.e(TAG, "Failed to report uncaught crash", e);
		}
	}

	/**
	 * POSTs the JSON as UTF-8 to the configured server URL plus REPORT_PATH and records the
	 * outcome in reportSent, which is also the signal that reportCrash waits on.
	 */
	private void sendReport(JSONObject data) {
		HttpConnection connection = null;
		try {
			connection = new HttpConnection(new URL(SafeDK.getInstance().getServerUrl() + REPORT_PATH).openConnection());
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setDoOutput(true);
			connection.setConnectTimeout(REPORT_TIMEOUT_MS);
			connection.setReadTimeout(REPORT_TIMEOUT_MS);
			connection.connect();
			OutputStream out = connection.getOutputStream();
			out.write(data.toString().getBytes(StandardCharsets.UTF_8));
			out.close();
			// Only status 200 counts as sent, so for example a 201 or 204 reply leaves the report
			// to be stored.
			reportSent = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (Throwable t) {
			Logger.e(TAG, "Sending crash report failed", t);
			reportSent = false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	public static void setActiveMode(boolean isActive) {
		CrashReporter.active = isActive;
		Logger.d(TAG, "setting active mode to " + isActive);
	}

	/**
	 * Returns null when the files directory is unavailable; File.listFiles gives no order, so
	 * which three files get sent first is not fixed.
	 */
	private File[] listUnsentFiles() {
		File[] result = null;
		final File filesDir = context.getFilesDir();
		if(filesDir != null) {
			final FileFilter filter = new FileFilter() {
				@Override
				public boolean accept(File file) {
					return file.getName().startsWith("safedk_crash_");
				}
			};
			result = filesDir.listFiles(filter);
		}
		return result;
	}

	/**
	 * Adds the caught flag to the base report; uncaughtException always passes false here.
	 */
	protected Bundle createCrashBundle(Throwable throwable, CrashOrigin cause, boolean isCaught)
			throws PackageManager.NameNotFoundException {
		Bundle ret = super.buildReportBundle(throwable, cause);
		ret.putBoolean(CAUGHT_EXCEPTION, isCaught);
		return ret;
	}

	public void sendUnsentReports() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final File[] all = listUnsentFiles();
					if (all != null) {
						int i = 0;
						for (File file : all) {
							// The post-increment lets i be 0, 1 and 2 through, then breaks when it
							// reaches 3 on the fourth file, so at most three files are handled per
							// call.
							if(i++ == MAX_REPORTS_TO_SEND) {
								break;
							}

							InputStreamReader isr = null;
							BufferedReader br = null;

							try {
								isr = new InputStreamReader(context.openFileInput(file.getName()));

								br = new BufferedReader(isr);
								final StringBuilder sb = new StringBuilder();
								String nextLine;
								// Lines are joined without separators; storeReport writes one
								// JSONObject.toString, so the parsed text is unchanged.
								while ((nextLine = br.readLine()) != null) {
									sb.append(nextLine);
								}

								final JSONObject jsonObject = new JSONObject(sb.toString());
								// Also overwrites the shared reportSent flag, but the outcome is
								// not checked here.
								sendReport(jsonObject);
							} catch (FileNotFoundException e) {
								Logger.e(TAG, "Reporting unsent crash failed", e);
							} catch (JSONException e) {
								Logger.e(TAG, "Reporting unsent crash failed", e);
							} catch (IOException e) {
								Logger.e(TAG, "Reporting unsent crash failed", e);
							} catch (Throwable t){
								Logger.e(TAG, "Reporting unsent crash failed", t);
							} finally {
								// The file is deleted whether reading, parsing or sending worked,
								// so each stored report gets one attempt only.
								file.delete();
								try {
									if(isr != null) {
										isr.close();
									}
									if(br != null) {
										br.close();
									}
								} catch (IOException e) {
									Logger.e(TAG, "Failed to close readers in finally clause", e);
								}
							}
						}
					}
				} catch (Throwable t) {
					logCaughtException(t);
				}
			}
		}).start();
	}

	/**
	 * Writes the stack trace to the debug log only when a context exists and active mode is on;
	 * any failure here, including in logging the failure, is swallowed.
	 */
	public void logCaughtException(Throwable throwable) {
		try {
			if(context == null) {
				Logger.d(TAG, "Cannot document caught exception due to null context");
			} else {
				if (active) {
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					throwable.printStackTrace(pw);
					String stackTrace = sw.toString();
					Logger.d(TAG, "Caught SafeDK exception: " + throwable.toString() + "\n" + stackTrace);
				}
			}
		}  catch (Throwable e) {
			try {
				Logger.e(TAG, "Failed to report caught crash", e);
			} catch(Throwable t) {
				// Ignore
			}
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		try {
			Logger.d(TAG, "uncaughtException()");
			if(active) {
				Logger.d(TAG, "isForeground: " + !AppStateTracker.getInstance().isInBackground());
				CrashOrigin cause = findOrigin(throwable);
				Logger.d(TAG, "cause = " + cause.getSdkPackage());
				reportCrash(throwable, cause, false);
			}
		} catch (Throwable t) {
			try {
				Logger.e(TAG, "Handle uncaught exception failed", t);
			}
			catch (Throwable e) {
				// ignore...
			}
		} finally {
			try {
				StatsCollector.getInstance().onCrash();
			} catch (Throwable e) {
				// ignore...
			}

			if (defaultHandler != null) {
				defaultHandler.uncaughtException(thread, throwable);
			}
		}
	}
}
