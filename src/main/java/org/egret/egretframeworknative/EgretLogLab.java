/*
 * Keeps one process-wide collector of device facts, log lines and runtime strings, stores the two
 * lists as JSON in egret.log under the Egret root, and uploads everything as a form POST on a new
 * thread. Callers get the instance with get(), fill device details with init, then call
 * setEgretLogLab, which sets the log file and reloads any saved lists; every post path reads that
 * file, so it must run first. postLog and postRuntime both append through collectLog, which
 * rewrites the file before postSaves starts the upload.
 */
package org.egret.egretframeworknative;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class EgretLogLab {
	private static final String TAG = "EgretLogLab";
	private static final String LOG_SERVER_URL = "http://logserver.example/test/www/post.php";
	private static final String EGRET_LOG_FILE = "egret.log";

	private static final String JSON_BRAND = "brand";
	private static final String JSON_MODEL = "model";
	private static final String JSON_ANDROID = "android";
	private static final String JSON_ID = "id";
	private static final String JSON_RUNTIME = "runtime";
	private static final String JSON_OBJECT_DEVICE = "device";
	private static final String JSON_ARRAY_LOG = "log";
	private static final String JSON_ARRAY_RUNTIME = "runtime";

	/**
	 * Created lazily in get() without locking; postRuntime only logs an error until get() has run.
	 */
	private static EgretLogLab instance = null;

	/**
	 * Set false on the first upload and never set back in this class, so each instance uploads at
	 * most once.
	 */
	private boolean canPost = true;
	private File logFile;
	private JSONObject device = new JSONObject();
	private JSONArray logs = new JSONArray();
	private JSONArray runtimes = new JSONArray();

	private EgretLogLab() {

	}

	public static EgretLogLab get() {
		if (instance == null) {
			instance = new EgretLogLab();
		}
		return instance;
	}

	public void init(Context appContext) {
		try {
			// These values fill device, which postSaves requires to be non-empty before it
			// uploads.
			device.put(JSON_BRAND, Build.BRAND);
			device.put(JSON_MODEL, Build.MODEL);
			device.put(JSON_ANDROID, Build.VERSION.SDK_INT);
			TelephonyManager tm = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
			device.put(JSON_ID, tm.getDeviceId());
		} catch (JSONException jsone) {
			jsone.printStackTrace();
		}
	}

	public void setEgretLogLab(String egretRoot, String version) {
		Log.i(TAG, "root: "+egretRoot+", version: "+version);
		try {
			device.put(JSON_RUNTIME, version);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		logFile = new File(egretRoot, EGRET_LOG_FILE);
		loadLog();
	}

	private void loadLog() {
		if (!logFile.exists()) {
			createLog();
		} else {
			try (FileInputStream in = new FileInputStream(logFile);
					DataInputStream dataIn = new DataInputStream(in)) {
				// readUTF expects the two-byte length prefix that writeUTF in saveLog writes; a
				// file in any other format throws and goes to clearLog.
				String content = dataIn.readUTF();
				Log.i(TAG, content);
				// Only the log and runtime arrays are restored, and a missing key keeps the
				// current array; device is rebuilt by init and setEgretLogLab on each run.
				JSONObject saves = new JSONObject(new JSONTokener(content));
				if (saves.has(JSON_ARRAY_LOG)) {
					logs = saves.getJSONArray(JSON_ARRAY_LOG);
				}
				if (saves.has(JSON_ARRAY_RUNTIME)) {
					runtimes = saves.getJSONArray(JSON_ARRAY_RUNTIME);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A corrupt or unreadable file is overwritten with an empty JSON object and both
				// lists are reset.
				clearLog();
			}
		}
	}

	private void createLog() {
		Log.i(TAG, "logFile: "+logFile.getAbsoluteFile());
		// Only the directory is made here; the file itself is not written.
		File logRoot = new File(logFile.getParent());
		if (!logRoot.exists()) {
			logRoot.mkdirs();
		}
	}

	private boolean clearLog() {
		boolean result = false;
		// The lists are reset only if the empty object was written.
		if (saveLog(new JSONObject().toString())) {
			logs = new JSONArray();
			runtimes = new JSONArray();
			result = true;
		}
		return result;
	}

	private boolean saveLog(String content) {
		boolean result = false;
		try (FileOutputStream out = new FileOutputStream(logFile);
				DataOutputStream dataOut = new DataOutputStream(out)) {
			// writeUTF stores a two-byte length and then modified UTF-8, so content over 65535
			// encoded bytes throws UTFDataFormatException, which is caught and returns false.
			dataOut.writeUTF(content);
			result = true;
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		return result;
	}

	public static void postRuntime(String runtime) {
		if (instance != null) {
			instance.postSaves(null, runtime);
		} else {
			Log.e(TAG, "not instance!");
		}
	}

	public void postLog(String log) {
		postSaves(log, null);
	}

	private void postSaves(final String log, final String runtime) {
		if (device.length() == 0) {
			Log.e(TAG, "no device state log");
		} else {
			String content;
			try {
				content = collectLog(log, runtime);
			} catch (JSONException e) {
				e.printStackTrace();
				clearLog();
				return;
			}
			// An empty string from collectLog means there is nothing to send.
			if (content.length() > 0 && canPost) {
				canPost = false;
				Log.i(TAG, content);
				// The whole JSON goes, encoded, as the value of a single form field named runtime.
				final String _content = "runtime=" + Uri.encode(content);
				new Thread(new Runnable() {
					@Override
					public void run() {
						postContent(LOG_SERVER_URL, _content);
					}
				}).start();
			}
		}
	}

	private String collectLog(String log, String runtime) throws JSONException {
		// Null or empty values are skipped, so postLog only grows logs and postRuntime only grows
		// runtimes.
		putArrayItem(logs, log);
		putArrayItem(runtimes, runtime);
		String result = "";
		// Content is built if the file does not exist yet, if logs is non-empty, or if a runtime
		// was given; postLog(null) with an existing file and no stored logs returns an empty
		// string. The file is rewritten only when it already exists.
		if (!logFile.exists() || logs.length() != 0 || (runtime != null && runtime.length() != 0)) {
			JSONObject content = new JSONObject();
			content.put(JSON_OBJECT_DEVICE, device);
			content.put(JSON_ARRAY_LOG, logs);
			content.put(JSON_ARRAY_RUNTIME, runtimes);
			if (logFile.exists()) saveLog(content.toString());
			result = content.toString();
		}
		return result;
	}

	private void putArrayItem(JSONArray arr, String value) throws JSONException {
		if (value != null && value.length() > 0) {
			arr.put(arr.length(), value);
		}
	}

	public String postContent(String url, String content) {
		PrintWriter out = null;
		BufferedReader in = null;
		String result = "";
		HttpURLConnection conn = null;
		try {
			URL realUrl = new URL(url);
			conn = (HttpURLConnection) realUrl.openConnection();
			// Turning output on makes HttpURLConnection send a POST with the url-encoded form
			// string as its body.
			conn.setDoOutput(true);
			out = new PrintWriter(conn.getOutputStream());
			out.print(content);
			out.flush();
			in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line;
			// Response lines are joined with their line breaks dropped; on an exception the text
			// read so far is returned, possibly empty.
			while ((line = in.readLine()) != null) {
				result += line;
			}
		} catch (Exception e) {
			System.out.println("发送 POST 请求出现异常！" + e);
			e.printStackTrace();
		} finally {
			try {
				if (conn != null) conn.disconnect();
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}
}
