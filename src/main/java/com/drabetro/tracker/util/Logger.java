/*
 * Static logging hooks with empty bodies, so every call returns with no effect.
 */
package com.drabetro.tracker.util;

public class Logger {
	
	public static void logNetworkResponse(final String tag, final String url, final String params, final String response) {
	}
	
	public static void logD(final String tag, final String message) {
	}
}
