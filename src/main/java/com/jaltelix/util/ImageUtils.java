/*
 * Static Android bitmap helpers that load images from files, Base64 text or an HTTP URL, and
 * scale, crop, rotate, compress or save them. Each method is stateless; squared builds on resize,
 * and the decodeFile overloads all route to the File-and-flag version.
 */
package com.jaltelix.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Base64;
import android.util.Log;

import com.dormetia.activities.adapters.EditPhotosAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageUtils {
	/**
	 * Returns an empty string when the file cannot be decoded as a bitmap.
	 */
	public static String imageToBase64(File image) {

		Bitmap bm = BitmapFactory.decodeFile(image.getAbsolutePath());
		if (bm == null) return "";
		// resize image
		Bitmap resized = null;
		// Only images wider than 1280 are scaled, to a fixed 1280x720 when landscape or 720x1280
		// otherwise, so 1920x1080 becomes 1280x720.
		if (bm.getWidth() > 1280) {
			int scaleW = bm.getWidth() > bm.getHeight() ? 1280 : 720;
			int scaleH = bm.getWidth() > bm.getHeight() ? 720 : 1280;
			resized = Bitmap.createScaledBitmap(bm, scaleW, scaleH, true);
		} else {
			resized = bm;
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Quality 100 keeps the most detail, at the cost of a larger Base64 string.
		resized.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		byte[] byteArrayImage = baos.toByteArray();
		try {
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
	}

	public static Bitmap base64ToImage(String encodedImage) {
		byte[] decodedBytes = Base64.decode(encodedImage, Base64.DEFAULT);
		// Yields null when the decoded bytes are not an image.
		return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
	}

	public static Bitmap squared(Bitmap bm, int maxSize) {
		// scale the shorter side to maxSize, then crop the centered square
		double ratio = (double)bm.getWidth() / (double)bm.getHeight();
		// For landscape, w becomes maxSize times the ratio and h stays maxSize. For 2000x1000 with
		// maxSize 500, w is 1000 and h is 500.
		int w = maxSize, h = maxSize;
		w *= ratio;
		if (bm.getHeight() > bm.getWidth()) {
			w = maxSize;
			h = (int)(maxSize / ratio);
		}
		bm = resize(bm, w, h);
		// The offset is half the excess on the longer side, so 1000x500 is cropped from x 250. A
		// square input has offset 0 on both axes.
		return Bitmap.createBitmap(bm, w > h ? (w - maxSize) / 2 : 0, h > w ? (h - maxSize) / 2 : 0, maxSize, maxSize);
	}

	public static Bitmap resize(Bitmap bm, int newWidth, int newHeight) {
		return Bitmap.createScaledBitmap(bm, newWidth, newHeight, false);
	}

	public static Bitmap rotate(Bitmap original, int degrees) {
		int width = original.getWidth();
		int height = original.getHeight();

		Matrix matrix = new Matrix();
		matrix.setRotate(degrees);

		// Filtering smooths the pixels that are resampled by the rotation.
		return Bitmap.createBitmap(original, 0, 0, width, height, matrix, true);
	}

	public static Bitmap decodeFile(String fileName) {
		return decodeFile(new File(fileName), false);
	}

	public static Bitmap decodeFile(File image) {
		return decodeFile(image, false);
	}

	public static Bitmap decodeFile(String fileName, boolean waitLoad) {
		return decodeFile(new File(fileName), waitLoad);
	}

	// With waitLoad, keeps retrying the decode while the file may still be written
	public static Bitmap decodeFile(File image, boolean waitLoad) {
		// Without waitLoad, a missing file returns null without attempting a decode.
		if (!waitLoad && (image == null || !image.exists())) return null;
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = false;
		// RGB_565 stores 2 bytes per pixel instead of 4, which halves memory but drops alpha.
		o.inPreferredConfig = Bitmap.Config.RGB_565;
		o.inDither = true;
		Bitmap b = BitmapFactory.decodeFile(image.getAbsolutePath(), o);
		if (b == null && waitLoad) {
			int i = 0;
			while (true) {
				b = BitmapFactory.decodeFile(image.getAbsolutePath(), o);
				// The loop makes at most 34 attempts with 33 pauses of 250 ms, about 8 seconds,
				// and then returns null if every attempt fails.
				if (b != null || i > 32) break;
				i++;
				try {
					Thread.sleep(250);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return b;
	}

	public static boolean saveBitmap(Bitmap bitmap, String image) {
		FileOutputStream out = null;
		try {
			// If opening or compressing throws, the method returns false; the finally block closes
			// the stream on both paths.
			out = new FileOutputStream(image);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public static Bitmap bitmapFromUrl(String pictureUrl) {
		Bitmap result = null;
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(pictureUrl);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(3 * 1000);
			urlConnection.setReadTimeout(3 * 1000);
			urlConnection.setInstanceFollowRedirects(true);
			// A non-200 response is only logged, so result stays null.
			if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				System.out.println("bitmapFromUrl response code = "
					+ urlConnection.getResponseCode());
			} else {
				Log.d(EditPhotosAdapter.class.getName(), "downloadAsync2 " + urlConnection.getResponseCode());
				InputStream inputStream = urlConnection.getInputStream();
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inDither = false;
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				// A sample size of 2 halves each dimension, keeping a quarter of the pixels.
				options.inSampleSize = 2;
				result = BitmapFactory.decodeStream(inputStream, null, options);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes the stream and frees the socket on every path.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return result;
	}
}
