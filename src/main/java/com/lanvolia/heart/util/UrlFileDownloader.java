/*
 * Downloads a URL's response body into a local file over HttpURLConnection.
 */
package com.lanvolia.heart.util;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class UrlFileDownloader {
	/**
	 * Writes the body only on HTTP 200, copying one byte per read; other codes write nothing.
	 * Failures are printed and thrown on to the caller.
	 */
	public static void downloadToFile(String url, String filePath) throws IOException {
		Log.i("getStaticPageByBytes", url  + ", " + filePath);
		File file = new File(filePath);
		InputStream inputstream = null;
		HttpURLConnection httpurlconnection = null;
		try {
			URL urlNet = new URL(url);
			httpurlconnection = (HttpURLConnection) urlNet.openConnection();
			// Reading the response code already opens the connection, so the connect() call below
			// has no further effect.
			int responseCode = httpurlconnection.getResponseCode();
			if (HttpURLConnection.HTTP_OK == responseCode) {
				httpurlconnection.connect();
				inputstream = httpurlconnection.getInputStream();
				// FileOutputStream creates the file or truncates an existing one; because this
				// only happens on a 200 reply, any other code leaves an existing file as it was.
				FileOutputStream outputStream = new FileOutputStream(file);
				int read_byte = -1;
				while ((read_byte = inputstream.read()) != -1) {
					outputStream.write(read_byte);
				}
				inputstream.close();
				outputStream.close();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			if(httpurlconnection!=null){
				httpurlconnection.disconnect();
			}
		}
	}
}
