/*
 * Hands every broadcast it receives to ItzmeService.runIntentInService; the public no-argument
 * constructor lets the system instantiate it.
 */
package com.telratia.itzme.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HeartbeatReceiver extends BroadcastReceiver {


  public HeartbeatReceiver() {
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    ItzmeService.runIntentInService(context, intent);
  }
}
