package com.telratia.itzme.util;

import java.util.UUID;

/**
 * Message ids. Each call gives a new random id, e.g. "0f8fad5b-d9cb-469f-a165-70867728950e", that
 * also serves as a file name.
 */
public class UUIDUtil {

	public static String getUUID() {
		return UUID.randomUUID().toString();
	}
}
