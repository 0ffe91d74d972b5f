/*
 * Shows toasts from any thread by posting the Toast call to the given context's main looper. The
 * eight public overloads choose a short or long duration and a string resource id or plain text,
 * then delegate to one private helper, which treats a textid of -1 as plain text.
 */
package com.telratia.itzme.util;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class ToastUtil {
    /**
     * Returns at once, and the toast is built and shown later on the main thread.
     */
    private static void _showToast(final Context context, final int textid, final String text, final int delay, boolean allowToastQueue) {
        // context must be non-null, since its main looper is read before anything is posted.
        Handler mainThreadHandler = new Handler(context.getMainLooper());
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // A textid of -1 means the plain text is shown instead of a string resource
                if (textid == -1) Toast.makeText(context, text, delay).show();
                else Toast.makeText(context, textid, delay).show();
            }
        });
    }

    /**
     * The null text is only read if the caller passes -1 as textid.
     */
    public static void ShowShortToast(Context context, int textid) {
        ToastUtil._showToast(context, textid, null, Toast.LENGTH_SHORT, false);
    }

    /**
     * Passing -1 as textid sends the helper to the plain-text branch.
     */
    public static void ShowShortToast(Context context, String text) {
        ToastUtil._showToast(context, -1, text, Toast.LENGTH_SHORT, false);
    }

    public static void ShowLongToast(Context context, int textid) {
        ToastUtil._showToast(context, textid, null, Toast.LENGTH_LONG, false);
    }

    public static void ShowLongToast(Context context, String text) {
        ToastUtil._showToast(context, -1, text, Toast.LENGTH_LONG, false);
    }

    public static void ShowShortToast(Context context, int textid, boolean allowToastQueue) {
        ToastUtil._showToast(context, textid, null, Toast.LENGTH_SHORT, allowToastQueue);
    }

    public static void ShowShortToast(Context context, String text, boolean allowToastQueue) {
        ToastUtil._showToast(context, -1, text, Toast.LENGTH_SHORT, allowToastQueue);
    }

    public static void ShowLongToast(Context context, int textid, boolean allowToastQueue) {
        ToastUtil._showToast(context, textid, null, Toast.LENGTH_LONG, allowToastQueue);
    }

    public static void ShowLongToast(Context context, String text, boolean allowToastQueue) {
        ToastUtil._showToast(context, -1, text, Toast.LENGTH_LONG, allowToastQueue);
    }
}
