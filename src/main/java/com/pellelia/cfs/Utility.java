package com.pellelia.cfs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers shared by the screens: device details, the debug settings, the downloaded images and the
 * question page decorations.
 */
public class Utility {
	/**
	 * Keys of the preferences in xml/debug_settings.
	 */
	public static final String DEBUG_SERVER_URL = "debugServerUrl";
	public static final String DEBUG_MOCK_RESPONSE = "debugMockResponse";
	public static final String DEBUG_MOCK_RESPONSE_TEXT = "debugMockResponseText";
	/**
	 * Folder on external storage that holds the downloaded images.
	 */
	public static final String IMAGE_FOLDER = "PelleLia";

	/**
	 * The crash and analytics service is not available here, so start-up and key metrics are
	 * only logged.
	 */
	public static void initializeFabric(Context context) {
		Log.d("Analytics", "Started for " + context.getClass().getSimpleName());
	}

	public static void onKeyMetric(String page, String event, String value) {
		Log.d("Analytics", page + " / " + event + " / " + value);
	}

	public static boolean isDebug(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * The server address from the debug settings in a debug build when one is set, else the
	 * production address.
	 */
	public static String getBaseUrl(Context context) {
		String url = PreferenceManager.getDefaultSharedPreferences(context).getString(DEBUG_SERVER_URL, "").trim();
		if (isDebug(context) && url.length() > 0) {
			return url;
		}
		return Globals.PRODUCTION_BASE_URL;
	}

	public static boolean shouldMockResponse(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return isDebug(context) && prefs.getBoolean(DEBUG_MOCK_RESPONSE, false)
				&& prefs.getString(DEBUG_MOCK_RESPONSE_TEXT, "").trim().length() > 0;
	}

	/**
	 * Throws JSONException when the stored mock text is not a JSON object.
	 */
	public static JSONObject getMockResponse(Context context) throws JSONException {
		return new JSONObject(PreferenceManager.getDefaultSharedPreferences(context).getString(DEBUG_MOCK_RESPONSE_TEXT, ""));
	}

	public static String getWifiMacAddress(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifiManager.getConnectionInfo().getMacAddress();
	}

	public static String getDeviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static String getDeviceDetails() {
		JSONObject details = new JSONObject();
		try {
			details.put("manufacturer", Build.MANUFACTURER);
			details.put("model", Build.MODEL);
			details.put("os_version", Build.VERSION.RELEASE);
			details.put("sdk", Build.VERSION.SDK_INT);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return details.toString();
	}

	public static File getImageFile(String fileName) {
		return new File(new File(Environment.getExternalStorageDirectory(), IMAGE_FOLDER), fileName);
	}

	/**
	 * Shows the stored copy of the image when its download flag is set, else downloads it, sets
	 * the flag and shows it. A null view only stores the image.
	 */
	public static void updateImage(final Activity activity, final String fileName, String url, final ImageView view,
			final String downloadFlag, boolean highQuality) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		final int size = highQuality ? Globals.IMAGE_HIGH_QUALITY_SIZE : Globals.IMAGE_LOW_QUALITY_SIZE;
		File file = getImageFile(fileName);
		if (prefs.getBoolean(downloadFlag, false) && file.exists()) {
			if (view != null) {
				view.setImageBitmap(decodeBitmap(file, size));
			}
			return;
		}
		new ImageDownloadTask(url, fileName) {
			@Override
			protected void onDownloadSuccess(Bitmap bitmap) {
				prefs.edit().putBoolean(downloadFlag, true).commit();
				if (view != null) {
					view.setImageBitmap(decodeBitmap(getImageFile(fileName), size));
				}
			}
		}.execute();
	}

	/**
	 * Decodes the file scaled down by a power of two until its longer side is close to size
	 * pixels.
	 */
	public static Bitmap decodeBitmap(File file, int size) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
		int sampleSize = 1;
		while (Math.max(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= size) {
			sampleSize *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}

	/**
	 * Applies the template's question text size and shows the downloaded watermark on a question
	 * page.
	 */
	public static void updateQuestionContainer(View baseView, Activity activity) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		TextView question = (TextView) baseView.findViewById(R.id.question);
		question.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				prefs.getInt(Globals.QUESTION_TEXT_SIZE, Globals.QUESTION_TEXT_SIZE_DEFAULT));
		File watermark = getImageFile(Globals.WATERMARK_FILE_NAME);
		if (prefs.getBoolean(Globals.WATERMARK_DOWNLOAD_FLAG, false) && watermark.exists()) {
			ImageView watermarkView = (ImageView) baseView.findViewById(R.id.watermark);
			watermarkView.setImageBitmap(decodeBitmap(watermark, Globals.IMAGE_LOW_QUALITY_SIZE));
			watermarkView.setVisibility(View.VISIBLE);
		}
	}
}
