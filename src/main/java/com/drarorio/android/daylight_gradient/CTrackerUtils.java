/*
 * Counts app launches in the default shared preferences and reports each launch by HTTP POST.
 * cTrackerCounter gathers the device id, OS release, display language, app version name and
 * manufacturer/model, and raises the stored launch_counter. It then URL-encodes every value as
 * UTF-8 into a query string and posts it from a background AsyncTask.
 */
package com.drarorio.android.daylight_gradient;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public final class CTrackerUtils {

	// Constants
	private static final String TAG = "CTrackerUtils";


	// Members
	private static AsyncTask<String, Void, Void> mCTrackerTask;

	public static void cTrackerCounter(Context ctx) {
		// Get Device info
		String android_id = ""
				+ Settings.Secure.getString(ctx.getContentResolver(),
						Settings.Secure.ANDROID_ID);
		String versionReleace= Build.VERSION.RELEASE;
		String deviceLang = Locale.getDefault().getDisplayLanguage();


		String trackingID="YOUR_TRACKING_ID";
		String appID="YOUR_APP_ID";

		String versionName = "";
		// Stays empty if the package lookup below throws, because the model is only read after
		// getPackageInfo succeeds.
		String devicename="";
		try {
			PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(
					ctx.getPackageName(), 0);
			versionName = pinfo.versionName;
			
			devicename=Build.MANUFACTURER + " "+ Build.MODEL;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Counter
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(ctx.getApplicationContext());
		SharedPreferences.Editor editor = preferences.edit();
		// A missing key reads as 0, so the first launch reports a counter of 1.
		int count = preferences.getInt("launch_counter", 0);
		count++;

		editor.putInt("launch_counter", count);
		// commit writes synchronously, so the new count is saved before any request is made and
		// still rises when the request later fails.
		editor.commit();

		try {
			final String url = "https://tracker.example/index.php?command=CSCcount&iphone_id="
					+ URLEncoder.encode(android_id, "UTF-8")
					+ "&type=android&os="
					+ URLEncoder.encode(versionReleace, "UTF-8")
					+ "&language="
					+ URLEncoder.encode(deviceLang, "UTF-8")
					+ "&counter="
					+ count
					+ "&app_id="
					+ URLEncoder.encode(appID, "UTF-8")
					+ "&tracking_id="
					+ URLEncoder.encode(trackingID, "UTF-8")
					+ "&version="
					+ URLEncoder.encode(versionName, "UTF-8")
					+"&name="+URLEncoder.encode(devicename, "UTF-8");

			// The network call runs in doInBackground, off the calling thread. The static field
			// points to the latest task, and each new call replaces it.
			mCTrackerTask = new AsyncTask<String, Void, Void>() {

				@Override
				protected Void doInBackground(String... params) {
					HttpClient httpclient = new DefaultHttpClient();
					 try {
				        // The POST has no body and its response is never read. Errors are only
				        // logged.
				        HttpPost httppost = new HttpPost(params[0]);
				        
						 httpclient.execute(httppost); 
							
					} catch (UnsupportedEncodingException e) {
						Log.e(TAG, "connectToInterface() - error: "+e.toString());
					} catch (ParseException e) {
						Log.e(TAG, "connectToInterface() - error: "+e.toString());
					} catch (IOException e) {
						Log.e(TAG, "connectToInterface() - error: "+e.toString());
					} finally {
						// closes the connection that the answer kept open
						httpclient.getConnectionManager().shutdown();
					}
					 return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					// Clears the static field once the request has finished.
					mCTrackerTask = null;
				}
				 
			 };
			 mCTrackerTask.execute(url);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
