/*
 * Hands each incoming push intent to ItzmeService and then reports RESULT_OK on the broadcast,
 * with no data or extras.
 */
package com.telratia.itzme.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {

    ItzmeService.runIntentInService(context, intent);
    setResult(Activity.RESULT_OK, null, null);
  }
}
