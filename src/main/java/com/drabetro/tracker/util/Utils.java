/*
 * Static helpers that read the app's own version code, copy text to the clipboard through the API
 * for the running SDK level, and compare strings and Bundles while tolerating null; isBundleEquals
 * recurses into nested Bundles.
 */
package com.drabetro.tracker.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.Set;

/**
 * Covers the deprecated versionCode field and android.text.ClipboardManager.
 */
@SuppressWarnings("deprecation")
public class Utils {
	
	public static int getCurrentVersionCode(final Context context) {
        int versionCode = 0;

        // If the package lookup fails, pi stays null and the method returns 0.
        PackageInfo pi = null;
        try {
            pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {

        }

        if (pi != null) {
            versionCode = pi.versionCode;
        }

        return versionCode;
    }
	
	public static boolean copyToClipboard(final Context context, final String text) {
		try {
            final int sdk = android.os.Build.VERSION.SDK_INT;
            // Before Honeycomb only android.text.ClipboardManager exists; later levels use
            // ClipData with the label "TTN".
            if(sdk < android.os.Build.VERSION_CODES.HONEYCOMB) {
                final android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(text);
            } else {
            	final android.content.ClipboardManager clipboard =
            	 (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            	final android.content.ClipData clip = android.content.ClipData.newPlainText("TTN", text);
            	clipboard.setPrimaryClip(clip);
            }
            // Any exception from either branch is swallowed and reported as false.
            return true;
        } catch (final Exception ex) {
        }
		return false;
	}
	
	public static boolean isStringEquals(final String string1, final String string2) {
    	// null and "" count as equal: (null, "") is true, while (null, "a") is false.
    	return (android.text.TextUtils.isEmpty(string1) && android.text.TextUtils.isEmpty(string2)) || (string1 != null && string2 != null && string1.equals(string2));
    }
	
	public static boolean isBundleEquals(final Bundle bundle1, final Bundle bundle2) {
		if(bundle1 == null && bundle2 == null) {
			return true;
		}
		
		if(bundle1 == null || bundle2 == null) {
			return false;
		}
		
		// Equal sizes plus a match for every bundle1 key in bundle2 mean the key sets are the
		// same, so bundle2 needs no second pass.
		if(bundle1.size() != bundle2.size()) {
			return false;
		}
		
		final Set<String> bundle1Keys = bundle1.keySet(); 
		
		for (final String key : bundle1Keys) {
			final Object object1 = bundle1.get(key);
			final Object object2 = bundle2.get(key);
			
			// Nested bundles are compared by content, not by identity
			if(object1 instanceof Bundle && object2 instanceof Bundle) {
				if(!isBundleEquals((Bundle)object1, (Bundle)object2)) {
					return false;
				}
				continue;
			}
			
			if(object1 == null) {
				// A null value in bundle1 matches only a key that is present in bundle2 and also
				// null, since get returns null for absent keys too.
				if(object2 == null && bundle2.containsKey(key)) continue;
				
				return false;
			}
			
			if(!object1.equals(object2)) {
				return false;
			}
		}
		
		return true;
	}
	
}
