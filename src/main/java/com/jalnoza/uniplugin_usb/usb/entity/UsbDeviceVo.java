/*
 * Holds one USB device's descriptive fields as a plain mutable record, read and written through
 * getters and setters that do no checking and don't link one field to another. Every numeric field
 * is a boxed Integer, so a field that was never set reads back as null rather than 0, and unboxing
 * it throws. Being Serializable, a filled instance can be passed or stored whole.
 */
package com.jalnoza.uniplugin_usb.usb.entity;

import java.io.Serializable;

public class UsbDeviceVo implements Serializable {

    /**
     * The fixed version id means a stream written before a field was added still loads, with the
     * new field left null.
     */
    private static final long serialVersionUID = 1L;
    /**
     * 串号
     */
    private String serialNumber;
    /**
     * 厂商名称
     */
    private String manufacturerName;
    /**
     * 产品名称
     */
    private String productName;
    /**
     * 设备名称
     */
    private String deviceName;
    /**
     * 设备类型
     */
    private Integer deviceClass;
    /**
     * 子类
     */
    private Integer deviceSubclass;
    /**
     * 设备协议
     */
    private Integer deviceProtocol;
    /**
     * 厂商ID
     */
    private Integer vendorId;
    /**
     * 产品ID
     */
    private Integer productId;
    /**
     * 接口类
     */
    private Integer interfaceClass;
    /**
     * 版本
     */
    private String version;
    /**
     * 设备ID
     */
    private Integer deviceId;

    /**
     * Plain counts with no range check, where null means never set and is distinct from a count of
     * zero.
     */
    private Integer interfaceCount;
    private Integer configurationCount;

    /**
     * Carries no comment or rule in this class, so its meaning and range rest entirely with the
     * code that sets it.
     */
    private Integer stability;

    public Integer getStability() {
        return stability;
    }

    public void setStability(Integer stability) {
        this.stability = stability;
    }

    public Integer getInterfaceCount() {
        return interfaceCount;
    }

    public void setInterfaceCount(Integer interfaceCount) {
        this.interfaceCount = interfaceCount;
    }

    public Integer getConfigurationCount() {
        return configurationCount;
    }

    public void setConfigurationCount(Integer configurationCount) {
        this.configurationCount = configurationCount;
    }

    /**
     * Version is the only descriptor kept as a String, so it is stored exactly as given and never
     * parsed.
     */
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Integer getDeviceSubclass() {
        return deviceSubclass;
    }

    public void setDeviceSubclass(Integer deviceSubclass) {
        this.deviceSubclass = deviceSubclass;
    }

    public Integer getVendorId() {
        return vendorId;
    }

    public void setVendorId(Integer vendorId) {
        this.vendorId = vendorId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    /**
     * Nothing keeps deviceId, deviceName, vendorId and productId consistent, so separate setter
     * calls can leave a mismatched record.
     */
    public Integer getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Integer deviceId) {
        this.deviceId = deviceId;
    }

    public Integer getDeviceClass() {
        return deviceClass;
    }

    public void setDeviceClass(Integer deviceClass) {
        this.deviceClass = deviceClass;
    }

    public String getManufacturerName() {
        return manufacturerName;
    }

    public void setManufacturerName(String manufacturerName) {
        this.manufacturerName = manufacturerName;
    }

    public Integer getProductId() {
        return productId;
    }

    public void setProductId(Integer productId) {
        this.productId = productId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public Integer getDeviceProtocol() {
        return deviceProtocol;
    }

    public void setDeviceProtocol(Integer deviceProtocol) {
        this.deviceProtocol = deviceProtocol;
    }

    public Integer getInterfaceClass() {
        return interfaceClass;
    }

    public void setInterfaceClass(Integer interfaceClass) {
        this.interfaceClass = interfaceClass;
    }
}
