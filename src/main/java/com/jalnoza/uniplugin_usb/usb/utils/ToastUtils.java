/*
 * Keeps the application context taken in init and shows short toasts with it on the main thread;
 * calls from other threads are posted to the main looper, and calls made before init show nothing.
 */
package com.jalnoza.uniplugin_usb.usb.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtils {
    private static Context context;

    /**
     * 初始化吐司，需要先调用才能显示
     */
    public static void init(Activity activity) {
        context = activity.getApplicationContext();
    }

    /**
     * 在主线程显示短吐司；未初始化时不显示
     */
    public static void showToast(final String msg) {
        // Copied to a local so the posted Runnable uses the context read at call time.
        final Context toastContext = context;
        if (toastContext == null) {
            return;
        }
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(toastContext, msg, Toast.LENGTH_SHORT).show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }
}
