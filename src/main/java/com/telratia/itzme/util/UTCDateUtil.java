package com.telratia.itzme.util;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * record_time is held everywhere as milliseconds since 1970-01-01 UTC. The server writes its
 * timestamps as UTC text, for example "2013-05-04T10:20:30.456Z", which getTime turns into that
 * number. The local time zone only enters when a time is shown.
 */
public class UTCDateUtil {

	private static final String SERVER_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	/**
	 * A text that isn't in the server's form gives the current time, so such a message counts as
	 * received now.
	 */
	public static long getTime(String utcText) {
		SimpleDateFormat format = new SimpleDateFormat(SERVER_FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return format.parse(utcText).getTime();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getCurrentUTCTime();
	}

	public static long getCurrentUTCTime() {
		return System.currentTimeMillis();
	}

	/**
	 * The hour and minute of the local day, e.g. "09:05".
	 */
	public static String formatUTCToLocaleTime(long utcTime) {
		return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(utcTime);
	}

	/**
	 * The instant to hand to a local date format. Milliseconds since the epoch name the same
	 * instant in every zone, so it is utcTime itself; the format applies the local zone.
	 */
	public static long formatUTCToLocaleLongTime(long utcTime) {
		return utcTime;
	}
}
