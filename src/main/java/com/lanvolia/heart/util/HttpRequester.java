/*
 * Gathers the app's network and file helpers: signed JSON request bodies are posted to the API
 * over HttpURLConnection, and results come back by blocking on a one-thread executor, through
 * Handler messages, or not at all. Firmware checks post the device's model, compare the returned
 * version with the device's, store the version and file name in the shared Session and download
 * the file into the "dfu" disk-cache folder. getFirmwarePath later rebuilds the path in that same
 * folder from the Session's file name. The downloads and the Session both take that name from
 * getFileNameFromPath, so the two must keep matching.
 */
package com.lanvolia.heart.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.model.BluetoothDeviceModel;
import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.model.entry.HttpEntryModel;
import com.lanvolia.heart.model.entry.HttpResultEntryModel;
import com.lanvolia.heart.model.entry.SportEntryModel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.aiven.framework.controller.net.bitmap.tsz.utils.BitmapUtils;
import org.aiven.framework.controller.util.imp.FrameworkApplication;
import org.aiven.framework.controller.util.imp.SDCardUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mostly static helpers; the instance methods (checkFirmwareAsync, sendDataWithRetry,
 * sendDataWithRetryObject, isNegligibleSport, getFirmwarePath) are reached through the lazily
 * created object from getInstance.
 */
public class HttpRequester {

	/**
	 * Builds the device-info JSON for the firmware check: two fixed fields plus a "Model" code
	 * mapped from the device name. Exact matches are tried before the substring tests, and the
	 * order of those matters: "P1J5" is tested before "P1", so "P1J5A" maps to P1J5 rather than
	 * P1. "F1" maps to P1. A name matching nothing yields JSON without "Model", and a null name
	 * throws NullPointerException at the first equals.
	 */
	public static String buildDeviceInfoJson(Context context, String deviceName) throws JSONException {
		JSONObject deviceJson = new JSONObject();
		deviceJson.put("Company", "ExampleCo");
		deviceJson.put("App_name", context.getResources().getString(R.string.app_name));
        String model;
        if (deviceName.equals("I7S")){
            model = "I7";
        }else if (deviceName.equals("I7S2")){
            model = "I72";
        }else if (deviceName.equals("I5+5")){
            model = "I5";
        }else if (deviceName.equals("V6")){
            model = "V6";
        }else if (deviceName.equals("I6HR")){
            model = "I6HR";
        }else if (deviceName.equals("I6H9")){
            model = "I6H9";
        }else if (deviceName.equals("I6NH")){
            model = "I6NH";
        }else if (deviceName.equals("F1")){
            model = "P1";
        }else if (deviceName.equals("P1J2")){
            model = "P1J2";
        }else if (deviceName.equals("P1J3")) {
            model = "P1J3";
        }else if (deviceName.equals("P1J4")) {
            model = "P1J4";
        }else if (deviceName.contains("P1J5")){
            model = "P1J5";
        }else if (deviceName.contains("P1")){
            model = "P1";
        }else if (deviceName.contains("P2")){
            model = "P2";
        }else if (deviceName.contains("I5H")){
            model = "I5H";
        }else {
            // unknown device: no "Model" entry
            return deviceJson.toString();
        }
		deviceJson.put("Model", model);
		return deviceJson.toString();
	}

	/**
	 * Asks the server for firmware newer than the device's and, if found, records it and starts a
	 * background download. It blocks the calling thread, because postAndGetResult waits on its
	 * Future. A null result clears both Session firmware fields. postForModel fills the version
	 * only when the reply's code is 0.
	 */
	public static void checkFirmwareUpdate(Session session, BluetoothDeviceModel deviceModel) {
		try {
			HttpResultEntryModel httpResult = HttpRequester.postAndGetResult("linksmart_firmcheck", HttpRequester.buildDeviceInfoJson(MelsaviaMyApplication.sharedInstance(), deviceModel.getDeviceModel()));
			if (httpResult != null) {
				session.setFirmware(httpResult.getVersion());
				if (HttpRequester.isNewerVersion(httpResult.getVersion(), deviceModel.getDeviceVersion())) {
					// The Session's file name is set before the download finishes;
					// downloadFirmware clears it again if opening the download fails.
					session.setFirmwareFileName(HttpRequester.getFileNameFromPath(httpResult.getPath()));
					HttpRequester.downloadFirmware(httpResult.getPath());
				}
			} else {
				session.setFirmwareFileName("");
				session.setFirmware("");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Downloads on a new thread into the "dfu" cache folder under the name from
	 * getFileNameFromPath. An existing file with non-zero size counts as complete and is kept,
	 * while a zero-length file is downloaded again. Nothing reports completion.
	 */
	public static void downloadFirmware(final String url) {
		new Thread() {
			public void run() {
				try {
					File diskCache = BitmapUtils.getDiskCacheDir(FrameworkApplication.getFrameworkInstance(), "dfu");
					File diskCacheFile = new File(diskCache.getAbsolutePath(), HttpRequester.getFileNameFromPath(url));
					// Short-circuit: getFileSize, which would create a missing file, is reached
					// only when the file already exists.
					if (!diskCacheFile.exists() || HttpRequester.getFileSize(diskCacheFile) == 0) {
						try {
							downloadFile(url, diskCacheFile.getAbsolutePath());
						} catch (Exception e) {
							Session session = MelsaviaMyApplication.sharedInstance().getSession();
							if (diskCacheFile.exists()) {
								diskCacheFile.delete();
							}
							session.setFirmwareFileName("");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Uses the same cache lookup as downloadFirmware but reports to the handler. It sends what 1
	 * with the path after a fresh download, what 2 with the path when a non-empty file is already
	 * cached, and what -1 with no object when the first download attempt fails. Messages are sent
	 * from this worker thread.
	 */
	public static void downloadFirmwareAsync(final String url, final Handler handler) {
		new Thread() {
			public void run() {
				try {
					File diskCache = BitmapUtils.getDiskCacheDir(FrameworkApplication.getFrameworkInstance(), "dfu");
					File diskCacheFile = new File(diskCache.getAbsolutePath(), HttpRequester.getFileNameFromPath(url));
					if (!diskCacheFile.exists()) {
						try {
							downloadFile(url, diskCacheFile.getAbsolutePath());
							Message message = Message.obtain();
							message.what = 1;
							message.obj = diskCacheFile.getAbsolutePath();
							handler.sendMessage(message);
						} catch (Exception e) {
							if (diskCacheFile.exists()) {
								diskCacheFile.delete();
							}

							Message message = Message.obtain();
							message.what = -1;
							handler.sendMessage(message);
						}
					} else {
						if (diskCacheFile.exists()) {
							Message message;
							if (HttpRequester.getFileSize(diskCacheFile) > 0) {// 文件已经下载完成
								message = Message.obtain();
								message.what = 2;
								message.obj = diskCacheFile.getAbsolutePath();
								handler.sendMessage(message);
							} else {//文件刚刚创建
								// A zero-length file is treated as a leftover and replaced. An
								// exception while re-downloading reaches the outer catch, which
								// only prints it, so the handler gets no message then.
								diskCacheFile.delete();
								downloadFile(url, diskCacheFile.getAbsolutePath());
								message = Message.obtain();
								message.what = 1;
								message.obj = diskCacheFile.getAbsolutePath();
								handler.sendMessage(message);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}



	/**
	 * Runs on the caller's thread and sets no timeouts. URL and connection errors propagate, while
	 * write errors stay inside writeStreamToFileNotify, which still sends its obj true message.
	 */
	public static void downloadToFile(final String url, final String downLoadFilePath, final Handler handler) throws IOException {
		URL downloadUrl = new URL(url);
		HttpURLConnection connection = (HttpURLConnection) downloadUrl.openConnection();
		InputStream input = connection.getInputStream();
		writeStreamToFileNotify(input, downLoadFilePath, handler);
		input.close();
	}

	/**
	 * Posts a signed request on a new thread and delivers the body to the handler under the given
	 * what. Any failure, including a non-200 status, arrives as an empty string, just as an empty
	 * body would.
	 */
	public static void postAsync(final String method, final String content, final Handler handler, final int what) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpEntryModel model = new HttpEntryModel();
				Long time = System.currentTimeMillis();
				// Auth is the MD5 hex of "time|method|" plus a fixed suffix, hashed again with
				// MD5. Example: with time 1000 and method m, the first hash covers "1000|m|" and
				// the suffix, and auth is md5Hex of that hex string.
				String auth = CommonUtil.md5Hex(time + "|" + method + "|AUTH_SALT_PLACEHOLDER");
				auth = CommonUtil.md5Hex(auth);
				model.setAuth(auth);
				model.setMethod(method);
				model.setTime(time);
				model.setContent(content);
				String jsonStr = model.toString();
				try {
					postWithHandler("http://eu.api.example/app_v2/index.php/Api/api", jsonStr, handler, what);
				} catch (Exception e) {
					Message message = Message.obtain();
					message.what = what;
					message.obj = "";
					handler.sendMessage(message);
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Uses 6000 ms connect and read timeouts. Each response line is re-joined with a trailing
	 * newline, so a one-line JSON reply arrives ending in "\n".
	 */
	private static void postWithHandler(String url, String postParameters, Handler handler, int what) throws IOException {
		Message message;
		URL u = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) u.openConnection();
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Charsert", "UTF-8");
		conn.setConnectTimeout(6000);
		conn.setReadTimeout(6000);
		// The PrintWriter encodes the body with the default charset. Closing it finishes the body
		// before getResponseCode reads the status.
		PrintWriter out = new PrintWriter(conn.getOutputStream());
		out.print(postParameters);
		out.flush();
		out.close();
		if (200 == conn.getResponseCode()) {
			StringBuilder builder = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			String line = null;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
				builder.append("\n");
			}
			reader.close();
			message = Message.obtain();
			message.what = what;
			message.obj = builder.toString();
			handler.sendMessage(message);
		} else {
			message = Message.obtain();
			message.what = what;
			message.obj = "";
			handler.sendMessage(message);
		}
	}

	/**
	 * Fire-and-forget post: postForString only logs the response, and it is dropped here.
	 */
	public static void postInBackground(final String method, final String content) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String jsonStr = buildRequestBody(method, content);
				try {
					postForString("http://eu.api.example/app_v2/index.php/Api/api", jsonStr);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Runs the post on a new single-thread executor and blocks until it returns. Request failures
	 * are printed inside the task and yield "" rather than an exception.
	 */
	public static String postSync(final String method, final String content) throws InterruptedException, ExecutionException {
		ExecutorService exec = Executors.newFixedThreadPool(1);
		Future<String> result = exec.submit(new Callable<String>() {
			@Override
			public String call() {
				String result = "";
				HttpEntryModel model = new HttpEntryModel();
				Long time = System.currentTimeMillis();
				String auth = CommonUtil.md5Hex(time + "|" + method + "|AUTH_SALT_PLACEHOLDER");
				auth = CommonUtil.md5Hex(auth);
				model.setAuth(auth);
				model.setMethod(method);
				model.setTime(time);
				model.setContent(content);
				String jsonStr = model.toString();
				try {
					result = postForText("http://eu.api.example/app_v2/index.php/Api/api", jsonStr);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return result;
			}
		});
		return result.get();
	}

	/**
	 * Blocking call that returns the parsed firmware-check reply. It returns null without a
	 * request when CommonUtil.isNullOrEmpty(method) holds. It also returns null when postForModel
	 * gets a non-200 status or throws, for example on malformed JSON or a missing key.
	 */
	public static HttpResultEntryModel postAndGetResult(final String method, final String content) throws InterruptedException, ExecutionException {
		if (CommonUtil.isNullOrEmpty(method)) {
			return null;
		}
		ExecutorService exec = Executors.newFixedThreadPool(1);
		Future<HttpResultEntryModel> result = exec.submit(new Callable<HttpResultEntryModel>() {
			@Override
			public HttpResultEntryModel call() {
				String jsonStr = buildRequestBody(method, content);
				HttpResultEntryModel httpResultEntry = null;
				try {
					httpResultEntry = postForModel("http://eu.api.example/app_v2/index.php/Api/api", jsonStr);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return httpResultEntry;
			}
		});
		return result.get();
	}

	/**
	 * Runs on the caller's thread and reports through messages whose what stays at 0. It sends obj
	 * true when the file already exists (even at zero length) or once writeStreamToFileNotify
	 * ends, and obj false when opening the download fails.
	 */
	public static void downloadFirmwareIfMissing(final String firmwareURL, Handler handler) {
		File diskCache = BitmapUtils.getDiskCacheDir(FrameworkApplication.getFrameworkInstance(), "dfu");
		File diskCacheFile = new File(diskCache.getAbsolutePath(), HttpRequester.getFileNameFromPath(firmwareURL));
		if (!diskCacheFile.exists()) {
			try {
				downloadToFile(firmwareURL, diskCacheFile.getAbsolutePath(), handler);
			} catch (Exception e) {
				// The cleared name is written back with setSession, so getFirmwarePath no longer
				// builds a path to the deleted file.
				Session session = MelsaviaMyApplication.sharedInstance().getSession();
				if (diskCacheFile.exists()) {
					diskCacheFile.delete();
				}
				session.setFirmwareFileName("");
				MelsaviaMyApplication.sharedInstance().setSession(session);
				Message message = Message.obtain();
				message.obj = false;
				handler.sendMessage(message);
			}
		} else {
			Message message = Message.obtain();
			message.obj = true;
			handler.sendMessage(message);
		}
	}

	/**
	 * Returns the app's versionName, or null when the package lookup fails or the name is unset.
	 */
	public static String getVersionName(Context context) {
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo;
		try {
			packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			packageInfo = null;
		}
		if (packageInfo != null && packageInfo.versionName != null) {
			return packageInfo.versionName;
		}
		return null;
	}

	/**
	 * Posts through openPostConnection with 4000 ms timeouts. It returns the body with each line
	 * newline-terminated, or "" for any status other than 200, and logs the result either way.
	 */
	private static String postForString(String urlStr, String postParameters) throws IOException {
		HttpURLConnection conn = openPostConnection(urlStr, postParameters);
		String result = "";
		if (200 == conn.getResponseCode()) {
			StringBuffer buffer = new StringBuffer();
			String line = new String();
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			while ((line = reader.readLine()) != null) {
				buffer.append(line);
				buffer.append("\n");
			}
			reader.close();
			System.err.println(buffer.toString());
			System.err.println(buffer.toString());
			result = buffer.toString();
		}
		Log.i("FitDebug1", "sendPost: reason " + result);
		return result;
	}

	/**
	 * Configures the POST, writes the whole body and returns the open connection; the caller must
	 * then read getResponseCode and the stream to get the reply.
	 */
	private static HttpURLConnection openPostConnection(String urlStr, String postParameters) throws IOException {
		URL u = new URL(urlStr);
		HttpURLConnection conn = (HttpURLConnection) u.openConnection();
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Charsert", "UTF-8");
		conn.setConnectTimeout(4000);
		conn.setReadTimeout(4000);
		PrintWriter out = new PrintWriter(conn.getOutputStream());
		out.print(postParameters);
		out.flush();
		out.close();
		return conn;
	}

	/**
	 * Posts with 4500 ms timeouts and parses the reply as a JSON object whose "code" must be an
	 * Integer, or the cast throws ClassCastException. Only when code is 0 are "version", "serial"
	 * and "path" read, each as a required String, since JSONObject.get throws JSONException for a
	 * missing key. Returns null for any status other than 200.
	 */
	private static HttpResultEntryModel postForModel(String urlStr, String postParameters) throws IOException, JSONException {
		URL u = new URL(urlStr);
		HttpURLConnection conn = (HttpURLConnection) u.openConnection();
		conn.setReadTimeout(4500);
		conn.setConnectTimeout(4500);
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Charsert", "UTF-8");
		PrintWriter out = new PrintWriter(conn.getOutputStream());
		out.print(postParameters);
		out.flush();
		out.close();
		if (200 == conn.getResponseCode()) {
			StringBuffer buffer = new StringBuffer();
			String line = new String();
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			while ((line = reader.readLine()) != null) {
				buffer.append(line);
				buffer.append("\n");
			}
			reader.close();
			System.err.println(buffer.toString());
			JSONObject returnObj = new JSONObject(buffer.toString());
			System.err.println(buffer.toString());
			HttpResultEntryModel result = new HttpResultEntryModel();
			result.setCode(((Integer) returnObj.get("code")));
			if (result.getCode() == 0) {
				result.setVersion(((String) returnObj.get("version")));
				result.setSerial(((String) returnObj.get("serial")));
				result.setPath(((String) returnObj.get("path")));
			}
			return result;
		}
		return null;
	}

	/**
	 * Uses the same transport as postForModel but returns the raw body text, or "" for a non-200
	 * status.
	 */
	private static String postForText(String urlStr, String postParameters) throws IOException {
		URL u = new URL(urlStr);
		HttpURLConnection conn = (HttpURLConnection) u.openConnection();
		conn.setReadTimeout(4500);
		conn.setConnectTimeout(4500);
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Charsert", "UTF-8");
		PrintWriter out = new PrintWriter(conn.getOutputStream());
		out.print(postParameters);
		out.flush();
		out.close();
		if (200 == conn.getResponseCode()) {
			StringBuffer buffer = new StringBuffer();
			String line = new String();
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			while ((line = reader.readLine()) != null) {
				buffer.append(line);
				buffer.append("\n");
			}
			reader.close();
			System.err.println(buffer.toString());
			return buffer.toString();
		}
		return "";
	}

	/**
	 * Creates the shared instance on the first call and returns that same object afterwards.
	 */
	public static HttpRequester getInstance() {
		if (instance == null) {
			instance = new HttpRequester();
		}
		return instance;
	}

	/**
	 * True only when version1 is strictly newer than version2 and both have the same number of
	 * dot-separated parts; segments compare through CommonUtil.parseIntOr with 0 as fallback.
	 * Example: "1.2.10" and "1.2.9" split into [1,2,10] and [1,2,9]; the first two tie and 10 > 9
	 * gives true. "1.3" against "1.2.9" gives false because the part counts differ, and equal
	 * versions give false.
	 */
	private static boolean isNewerVersion(String version1, String version2) {
		if (CommonUtil.isNullOrEmpty(version1) || CommonUtil.isNullOrEmpty(version2)) {
			return false;
		}
		String[] version1Items = version1.split("\\.");
		String[] version2Items = version2.split("\\.");
		if (version1Items.length != version2Items.length) {
			return false;
		}
		// Verifying version levels
		for (int i = 0; i < version1Items.length; i++) {
			String version1Item = version1Items[i];
			String version2Item = version2Items[i];
			if (CommonUtil.parseIntOr(version1Item, 0) > CommonUtil.parseIntOr(version2Item, 0)) {
				return true;
			} else if (CommonUtil.parseIntOr(version1Item, 0) < CommonUtil.parseIntOr(version2Item, 0)) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Background form of checkFirmwareUpdate that touches the Session only when the server reports
	 * a newer version. It then stores the version and file name, runs downloadFirmwareIfMissing on
	 * this thread so the handler gets its true or false message, and writes the Session back. With
	 * no newer version or a failed request, the handler receives nothing.
	 */
	public void checkFirmwareAsync(final BluetoothDeviceModel device, final Handler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpResultEntryModel httpResult = HttpRequester.postAndGetResult("linksmart_firmcheck", HttpRequester.buildDeviceInfoJson(MelsaviaMyApplication.sharedInstance(), device.getDeviceModel()));

					if (httpResult != null && HttpRequester.isNewerVersion(httpResult.getVersion(), device.getDeviceVersion())) {
						Session session = MelsaviaMyApplication.sharedInstance().getSession();
						if (httpResult != null) {
							session.setFirmware(httpResult.getVersion());
							if (HttpRequester.isNewerVersion(httpResult.getVersion(), device.getDeviceVersion())) {
								session.setFirmwareFileName(HttpRequester.getFileNameFromPath(httpResult.getPath()));
								HttpRequester.downloadFirmwareIfMissing(httpResult.getPath(), handler);
							}
						} else {
							session.setFirmwareFileName("");
							session.setFirmware("");
						}
						MelsaviaMyApplication.sharedInstance().setSession(session);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Returns silently when offline. An empty reply, which postForString also gives for a non-200
	 * status, costs one of three tries. A parsed reply sends what, "code" as arg1 and the "data"
	 * string as obj. Any exception, such as a missing key or a connection error, is logged and
	 * ends the loop at the trailing break without a message, so only empty replies are retried.
	 */
	public void sendDataWithRetry(String method, String content, final int what, Handler handler) {
		if (!isNetworkConnected(MelsaviaMyApplication.sharedInstance())) {
			return;
		}
		Integer code = null;
		int count = 3;
		// The body, including its timestamp and auth, is built once and reused for every try.
		String jsonStr = buildRequestBody(method, content);
		while (count > 0) {
			try {
				String jsonResult = postForString("http://eu.api.example/fit_v2/index.php/Api/api", jsonStr);
				Log.i("FitDebug1", "code ******: " + code);
				if (CommonUtil.isNullOrEmpty(jsonResult)) {
					count--;
					continue;
				}
				JSONObject jsonObj = new JSONObject(jsonResult);
				code = jsonObj.getInt("code");
				sendMessage(code, what, jsonObj.getString("data"), handler);
				break;
			} catch (Exception e) {
				e.printStackTrace();
				Log.i("FitDebug1", "sendData :error ");
			}
			break;
		}
	}

	/**
	 * Follows the same retry rules as sendDataWithRetry, but posts to the app API path and gives
	 * the handler the caller's dataObj as obj. From the reply only "code" is used, as arg1.
	 */
	public void sendDataWithRetryObject(String method, String content, Object dataObj, final int what, Handler handler) {
		if (!isNetworkConnected(MelsaviaMyApplication.sharedInstance())) {
			return;
		}
		Integer code = null;
		int count = 3;
		String jsonStr = buildRequestBody(method, content);
		while (count > 0) {
			try {
				String jsonResult = postForString("http://eu.api.example/app_v2/index.php/Api/api", jsonStr);
				Log.i("FitDebug1", "code ******: " + code);
				if (CommonUtil.isNullOrEmpty(jsonResult)) {
					count--;
					continue;
				}
				JSONObject jsonObj = new JSONObject(jsonResult);
				code = jsonObj.getInt("code");
				sendMessage(code, what, dataObj, handler);
				break;
			} catch (Exception e) {
				e.printStackTrace();
				Log.i("FitDebug1", "sendData :error ");
			}
			break;
		}
	}

	/**
	 * Builds the signed body from method, time and content, serialized by HttpEntryModel.toString.
	 * The time is read once, so the signed time equals the sent time.
	 */
	private static String buildRequestBody(String method, String content) {
		HttpEntryModel model = new HttpEntryModel();
		Long time = System.currentTimeMillis();
		String auth = CommonUtil.md5Hex(time + "|" + method + "|AUTH_SALT_PLACEHOLDER");
		auth = CommonUtil.md5Hex(auth);
		model.setAuth(auth);
		model.setMethod(method);
		model.setTime(time);
		model.setContent(content);
		return model.toString();
	}

	/**
	 * Puts the server code in arg1; code must be non-null, since unboxing a null Integer throws.
	 */
	private void sendMessage(Integer code, int what, Object obj, Handler handler) {
		Message message = Message.obtain();
		message.what = what;
		message.obj = obj;
		message.arg1 = code;
		handler.sendMessage(message);
	}

	/**
	 * Requires the active network to pass both isConnected and a CONNECTED state. No service or no
	 * active network gives false.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (mConnectivityManager != null) {
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				return mNetworkInfo.isConnected() && mNetworkInfo.getState() == NetworkInfo.State.CONNECTED;
			}
		}
		return false;
	}

	/**
	 * Looser than isNetworkConnected: an active network that reports isAvailable counts. A null
	 * context gives false.
	 */
	public static boolean isNetworkAvailable(Context context) {
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}

	/**
	 * True only for a non-null record of sport type 1 with activity under 10 and calories under
	 * 20. For example, activity 5 with 30 calories is not negligible.
	 */
	public boolean isNegligibleSport(SportEntryModel sport) {
		return sport != null && (sport.getActivity() < 10 & sport.getCalorie() < 20) && sport.getSport_type() == 1;
	}

	/**
	 * Path of the cached firmware file for the current session.
	 * 
	 * @return String, empty if unavailable
	 */
	public String getFirmwarePath(String packageName) {
		// Builds the path from the Session's stored file name without checking that the file
		// exists. It returns "" when SD storage is unavailable or no name is stored.
		Session session = MelsaviaMyApplication.sharedInstance().getSession();
		String settingSDPath = "";
		try {
			if (SDCardUtils.sdIsAvailable()) {
				String firmwareFileName = session.getFirmwareFileName();
				if (!CommonUtil.isNullOrEmpty(firmwareFileName)) {
					File diskCache = BitmapUtils.getDiskCacheDir(FrameworkApplication.getFrameworkInstance(), "dfu");
					settingSDPath = diskCache.getAbsolutePath() + File.separator + firmwareFileName;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			settingSDPath = "";
		}
		return settingSDPath;
	}

	/**
	 * Any existing file is deleted first, so after each call the file holds only the given
	 * content. The file sits in dirName under the "sleepFile" cache folder, and errors are
	 * printed, not thrown.
	 */
	public static void appendLogToFile(String content, String dirName, String fileName) {
		File fileDir = new File(getSleepFileDir() + "/" + dirName);
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}
		File file = new File(fileDir.getAbsolutePath(), fileName);
		if (file.exists()) {
			file.delete();
		}
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true)));
			writer.write(content);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Appends content plus CRLF to fileName in a fixed subfolder of the shared Pictures directory,
	 * creating folders as needed and keeping earlier content.
	 */
	public static void appendToLinksmartLog(String content, String fileName) {
		File fileDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/Linksmart");
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}
		File file = new File(fileDir.getAbsolutePath(), fileName);
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true)));
			writer.write(content + "\r\n");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static String getSleepFileDir() {
		return BitmapUtils.getDiskCacheDir(FrameworkApplication.getFrameworkInstance(), "sleepFile").getAbsolutePath();
	}

	/**
	 * Turns a slash-separated path into the cache file name: more than three segments give the
	 * last three joined with dots, otherwise the last segment. Example: "x/fw/2/app.bin" has four
	 * parts and gives "fw.2.app.bin", while "fw/app.bin" gives "app.bin". split drops trailing
	 * empty segments, so "x/fw/2/" gives "2".
	 */
	public static String getFileNameFromPath(String path) {
		String[] nameArray = path.split("/");
		if (nameArray.length > 3) {
			return nameArray[nameArray.length - 3] + "." + nameArray[nameArray.length - 2] + "." + nameArray[nameArray.length - 1];
		} else {
			return nameArray[nameArray.length - 1];
		}
	}

	/**
	 * Sets no timeouts. URL and connection errors propagate, while copy errors stay inside
	 * writeStreamToFile.
	 */
	public static void downloadFile(String strUrl, String downLoadFilePath) throws IOException {
		URL url = new URL(strUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		InputStream input = conn.getInputStream();
		writeStreamToFile(input, downLoadFilePath);
		input.close();
	}



	/**
	 * Creates the parent folders, then overwrites the file with the stream in 1024-byte chunks and
	 * closes the input itself. Any error, including a path with no parent, is printed rather than
	 * thrown, and whatever was written stays on disk.
	 */
	public static void writeStreamToFile(InputStream input, String downLoadFilePath) {
		FileOutputStream output = null;
		try {
			File file = new File(downLoadFilePath);
			file.getParentFile().mkdirs();
			file.createNewFile();
			output = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int count = 0;
			while ((count = input.read(buffer)) != -1) {
				output.write(buffer, 0, count);
			}
			output.flush();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (input != null)
					input.close();
				if (output != null)
					output.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Does the same copy as writeStreamToFile, then sends a message with obj true from the finally
	 * block whether or not the copy succeeded.
	 */
	public static void writeStreamToFileNotify(InputStream input, String downLoadFilePath, Handler handler) {
		FileOutputStream output = null;
		try {
			File file = new File(downLoadFilePath);
			file.getParentFile().mkdirs();
			file.createNewFile();
			output = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int count = 0;
			while ((count = input.read(buffer)) != -1) {
				output.write(buffer, 0, count);
			}
			output.flush();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (input != null)
					input.close();
				if (output != null)
					output.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			Message message = Message.obtain();
			message.obj = true;
			handler.sendMessage(message);
		}
	}

	/**
	 * Holds the object created by getInstance.
	 */
	private static HttpRequester instance;

	/**
	 * Returns the number of readable bytes of the file; creates it when missing.
	 */
	private static long getFileSize(File file) throws IOException {
		// The size comes from available() on a newly opened stream, which gives the bytes left to
		// read. Zero means the file is empty or was just created here.
		long size = 0;
		if (file.exists()) {
			FileInputStream fis = new FileInputStream(file);
			size = fis.available();
		} else {
			file.createNewFile();
			Log.d("FitDebug", "\u83b7\u53d6\u6587\u4ef6\u5927\u5c0f\u4e0d\u5b58\u5728!");
		}
		return size;
	}

}
