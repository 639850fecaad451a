/*
 * Turns URLs into local file names and loads bitmaps, either from drawable resources or from
 * app-private files named by the URL's last path segment, falling back to a default icon.
 */
package com.drabetro.tracker.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.drabetro.tracker.R;

import java.io.FileInputStream;
import java.io.IOException;

public class ImageUtils {
	
	public static String getFilenameFromUrl(final String url) {
        // Keeps the text after the last '/': "a/b/c.png" gives "c.png". With no '/', lastIndexOf
        // returns -1 and the whole string is kept; a trailing '/' gives an empty name.
        final int start = url.lastIndexOf('/') + 1;
        final int end = url.length();

        return url.substring(start, end);
    }
	
	public static Bitmap createBitmap(final Context context, final int resourceId) {
		return BitmapFactory.decodeResource(context.getResources(), resourceId);
	}
	
	public static Bitmap createDefaultNormalImage(final Context context) {
		return createBitmap(context, R.drawable.ic_barcode_normal);
	}
	
	public static Bitmap createDefaultActiveImage(final Context context) {
		return createBitmap(context, R.drawable.ic_barcode_pressed);
	}
	
	/**
	 * Reads a file from app-private storage named after the URL's last segment, and closes it. A
	 * missing file gives the default normal image.
	 */
	public static Bitmap getImageForUrl(final Context context, final String url) {
		final String filename = getFilenameFromUrl(url);
		
		final Bitmap bitmap;
		
		try (FileInputStream fileInputStream = context.openFileInput(filename)) {
			bitmap = BitmapFactory.decodeStream(fileInputStream);
		} catch (IOException e) {
			return createDefaultNormalImage(context);
		}
		
		return bitmap;
	}
}
