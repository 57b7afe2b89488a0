/*
 * Robolectric tests of three small parts: WXEntryActivity finishing itself, ToastUtils delivering
 * a toast requested from a worker thread, and StringUtil's counting and emptiness checks.
 */
package com.jalnoza.uniplugin_usb.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.jalnoza.uniplugin_usb.usb.utils.StringUtil;
import com.jalnoza.uniplugin_usb.usb.utils.ToastUtils;

import jalnoza.YFNewSupplier.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppPartsTest {

    @Test
    public void wxEntryActivityFinishesOnceCreated() {
        // setup() drives the Activity through create, start and resume, so this checks that
        // finish() was called in that span.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
    }

    @Test
    public void toastFromAnotherThreadShowsOnMainThread() throws Exception {
        ToastUtils.init(Robolectric.buildActivity(Activity.class).setup().get());
        Thread caller = new Thread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showToast("设备已插入");
            }
        });
        caller.start();
        // join makes sure showToast has posted its Runnable before the main looper is drained.
        caller.join();
        // The posted toast appears only once the paused main looper runs its queued task.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("设备已插入", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stringUtilCountsOverlapsAndTellsEmpty() {
        // Overlapping matches count: "aa" occurs in "aaa" at index 0 and at index 1, giving 2.
        assertEquals(2, StringUtil.countString("aaa", "aa"));
        assertEquals(0, StringUtil.countString("abc", "x"));
        assertTrue(StringUtil.isEmpty(null));
        assertTrue(StringUtil.isEmpty(""));
        // isEmpty does not trim: a single space counts as not empty.
        assertFalse(StringUtil.isEmpty(" "));
    }
}
