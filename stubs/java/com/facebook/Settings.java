// Stand-in for Facebook's SDK settings: the install report goes nowhere.
package com.facebook;

import android.content.Context;

public class Settings {

	public static void publishInstallAsync(Context context, String applicationId) {
	}
}
