/*
 * Downloads one image on a background thread into the shared image folder, streaming it in 8 KB
 * chunks, then decodes the written file into a bitmap. onPostExecute passes a non-null bitmap to
 * onDownloadSuccess, an empty hook that callers override, as Utility.updateImage does.
 */
package com.pellelia.cfs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads an image to external storage PelleLia/<fileName> and hands it to onDownloadSuccess on
 * the main thread. A failed download is only logged.
 */
public class ImageDownloadTask extends AsyncTask<Void, Void, Bitmap> {
	private final String url;
	private final String fileName;

	public ImageDownloadTask(String url, String fileName) {
		this.url = url;
		this.fileName = fileName;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		File file = Utility.getImageFile(fileName);
		// The folder may not exist yet, and FileOutputStream cannot create missing parent folders;
		// the result is ignored, so an existing folder is fine.
		file.getParentFile().mkdirs();
		try {
			InputStream in = new URL(url).openStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				in.close();
				out.close();
			}
		} catch (IOException e) {
			Log.d("ImageDownloadTask", "Download of " + url + " failed: " + e);
			// A failed download returns null, so onPostExecute skips the hook.
			return null;
		}
		// Decoding from the written file makes the bitmap match the stored copy; decodeFile yields
		// null for bytes that are not an image, and that also skips the hook.
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap != null) {
			onDownloadSuccess(bitmap);
		}
	}

	/**
	 * Runs on the main thread, so overrides may touch views.
	 */
	protected void onDownloadSuccess(Bitmap bitmap) {
	}
}
