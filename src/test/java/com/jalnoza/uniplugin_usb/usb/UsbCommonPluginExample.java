/*
 * Prints each callback's JSON to stdout instead of asserting, showing what a page receives for
 * init, listing, connect, a raw print and close, called in the order a page would use them.
 */
package com.jalnoza.uniplugin_usb.usb;

import android.app.Activity;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the uni-app runtime's part (loads the module into a page, registers the page's
 * listener) and calls each job with one simulated printer. Run with
 * {@code mvn -B -q test -Dtest=UsbCommonPluginExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbCommonPluginExample {

    @Test
    public void start() throws Exception {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        UniSDKInstance instance = new UniSDKInstance(page);
        instance.addGlobalEventListener("usbBroadcastReceiverEvent", print("usbBroadcastReceiverEvent"));
        UsbCommonPlugin plugin = new UsbCommonPlugin();
        // Both fields point at the same instance, as the runtime sets them, so the plugin may read
        // either.
        plugin.mUniSDKInstance = instance;
        plugin.mWXSDKInstance = instance;

        // initUsb runs before the device is attached so its receivers catch the attach broadcast
        // and fire usbBroadcastReceiverEvent; other calls fail until it has run.
        plugin.initUsb(new JSONObject(), print("initUsb"));

        // Interface class 7 is the USB printer class; a single bulk OUT endpoint is enough for
        // printing.
        UsbDevice printer = SimulatedUsb.device("/dev/bus/usb/001/002", "SN-0001", 7, SimulatedUsb.BULK_OUT);
        SimulatedUsb.attach(page, printer, true);
        SimulatedUsb.broadcast(page, UsbManager.ACTION_USB_DEVICE_ATTACHED, printer);

        plugin.getUsbDevices(new JSONObject(), print("getUsbDevices"));
        JSONObject connect = new JSONObject();
        connect.put("serialNumber", "SN-0001");
        connect.put("interfaceIndex", 0);
        plugin.connectUsbPrinter(connect, print("connectUsbPrinter"));
        // Each number in the array is sent as one byte to the bulk OUT endpoint.
        plugin.usbPrinter(JSONArray.parseArray("[27, 64, 72, 105, 10]"), print("usbPrinter"));
        plugin.closeConnectDevice(new JSONObject(), print("closeConnectDevice"));
    }

    private static UniJSCallback print(final String name) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println(name + ": " + JSONObject.toJSONString(data));
            }
        };
    }
}
