/*
 * Tests build a device, attach it to Robolectric's ShadowUsbManager so UsbManager lists it with
 * the chosen permission, then optionally broadcast attach or detach intents that the plugin's
 * receivers handle once the main looper runs.
 */
package com.jalnoza.uniplugin_usb.usb;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

/**
 * Simulated USB devices, made from the framework's own classes and plugged in as the system would.
 */
final class SimulatedUsb {
    /**
     * Address 0x01 has direction bit 7 clear, making an OUT endpoint, while 0x81 sets that bit,
     * making BULK_IN an IN endpoint; both allow 64-byte packets.
     */
    static final UsbEndpoint BULK_OUT = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
    static final UsbEndpoint BULK_IN = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);

    private SimulatedUsb() {
    }

    /** A device with one interface of the given class holding the given endpoints. */
    static UsbDevice device(String name, final String serial, int interfaceClass, UsbEndpoint... endpoints) {
        // Interface id 0 and alternate setting 0, with subclass 1 and protocol 2 after the class;
        // the name "printer" is fixed whatever class is given.
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", interfaceClass, 1, 2);
        usbInterface.setEndpoints(endpoints);
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0xC0, 50);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        return new UsbDevice.Builder(name, 0x0483, 0x5740, 0, 0, 0, "Maker", "Printer " + serial, "1.00",
                new UsbConfiguration[]{configuration}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    // Returns the same serial for any package, so getSerialNumber on the device
                    // works without a permission check.
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
    }

    /** Adds the device to the system's list, with or without permission. */
    static void attach(Context context, UsbDevice device, boolean permitted) {
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permitted);
    }

    /** Sends a USB broadcast for the device and lets the main looper deliver it. */
    static void broadcast(Context context, String action, UsbDevice device) {
        context.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
