/*
 * Pairs an Android UsbDevice with the index of one of its interfaces, so a caller can carry both
 * together. The no-arg and single-argument constructors leave interfaceIndex at 0, so index 0
 * looks the same as unset.
 */
package com.jalnoza.uniplugin_usb.usb.entity;

import android.hardware.usb.UsbDevice;

public class UsbPrinterDevice {

    // USB设备的接口编号
    private int interfaceIndex;

    private UsbDevice usbDevice;

    public UsbPrinterDevice() {
    }

    public UsbPrinterDevice(UsbDevice usbDevice) {
        this.usbDevice = usbDevice;
    }

    public UsbPrinterDevice(int interfaceIndex, UsbDevice usbDevice) {
        this.interfaceIndex = interfaceIndex;
        this.usbDevice = usbDevice;
    }

    public int getInterfaceIndex() {
        return interfaceIndex;
    }

    public void setInterfaceIndex(int interfaceIndex) {
        this.interfaceIndex = interfaceIndex;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    public void setUsbDevice(UsbDevice usbDevice) {
        this.usbDevice = usbDevice;
    }

}
