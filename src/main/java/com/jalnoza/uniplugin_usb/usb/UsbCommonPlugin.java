/*
 * Bridges a uni-app page to Android USB printers. initUsb must run first: it creates the
 * UsbManager, the shared permission intent and the broadcast receiver, and asks for permission on
 * every attached device that lacks it. The device and print methods answer 500 while usbManager is
 * null. connectUsbPrinter picks a permitted device by serial number and interface index and opens
 * a connection, which the print methods reuse: each turns its argument into bytes and sends them
 * to the bulk OUT endpoints of the selected interface. The receiver reports plug, unplug and
 * granted permission to the page as usbBroadcastReceiverEvent, and onActivityDestroy unregisters
 * it. Every JS method answers through its callback with a JSON object whose code is "200" or
 * "500".
 */
package com.jalnoza.uniplugin_usb.usb;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.jalnoza.uniplugin_usb.usb.entity.UsbDeviceVo;
import com.jalnoza.uniplugin_usb.usb.entity.UsbPrinterDevice;
import com.jalnoza.uniplugin_usb.usb.utils.StringUtil;
import com.jalnoza.uniplugin_usb.usb.utils.ToastUtils;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * UsbCommonPlugin Module
 */
public class UsbCommonPlugin extends UniModule {
    /**
     * Serves both as the PendingIntent request code and as the request_code extra. The receiver
     * uses it to tell permission replies for a just-attached device from those asked for
     * elsewhere.
     */
    private final int ACTION_USB_DEVICE_ATTACHED_PERMISSION_REQUEST_CODE = 0x01;
    /**
     * Custom broadcast action for permission replies. The receiver's filter must carry the same
     * string, or replies never reach onReceive.
     */
    private static final String ACTION_USB_PERMISSION = "ACTION_USB_PERMISSION";
    /**
     * Stays null until initUsb runs. Every JS method except initUsb and closeConnectDevice checks
     * it first and answers 500 when it is null.
     */
    private UsbManager usbManager = null;
    /**
     * Shared permission request, built in initUsb with request code 0 and no request_code extra.
     * Grants obtained through it read request_code -1 in the receiver and fire no event.
     */
    private PendingIntent permissionIntent = null;

    /**
     * Open connection to the selected printer. connectUsbPrinter(UsbDevice) closes any previous
     * one before opening, so at most one is held, and usbPrinter refuses to send while it is null.
     */
    private UsbDeviceConnection usbDeviceConnection = null;
    /**
     * Device and interface index chosen by connectUsbPrinter. It is stored before the connection
     * is opened, so it can be set while usbDeviceConnection is still null.
     */
    private UsbPrinterDevice usbPrinterDevice = null;
    /**
     * Keeps registration to once per module, so repeated initUsb calls don't register the receiver
     * twice, and lets onActivityDestroy unregister only what was registered.
     */
    private boolean receiverRegistered = false;

    private final BroadcastReceiver usbBroadcastReceiver = new BroadcastReceiver() {

        // Handles three cases: attached, detached and permission reply. Each event map holds code
        // "200", a msg, event "1" for a device now usable or "0" for one removed, the device
        // fields as usbDeviceVo, and the exception under exception when a getter threw. A throwing
        // getter leaves later fields unset, but the event still fires.
        @Override
        public void onReceive(Context context, Intent intent) {
            Map<String, Object> map = new HashMap<String, Object>();
            String action = intent.getAction();
            // Read before the action is checked, because device broadcasts and permission replies
            // both carry the device under EXTRA_DEVICE.
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // Any action other than the permission reply is handled here and then returns, so only
            // permission replies reach the synchronized block.
            if (!ACTION_USB_PERMISSION.equals(action)) {
                if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                    if (usbDevice != null) {
                        Log.d("BroadcastReceiver", "设备已插入");
                        ToastUtils.showToast("设备已插入");

                        // An attached device without permission gets a request instead of an
                        // event. The event comes later from the permission branch once the user
                        // agrees, because the request intent carries request_code 1.
                        if (usbManager != null && !usbManager.hasPermission(usbDevice)) {
                            Intent permissionRequest = new Intent(ACTION_USB_PERMISSION);
                            permissionRequest.putExtra("request_code", ACTION_USB_DEVICE_ATTACHED_PERMISSION_REQUEST_CODE);
                            // The PendingIntent request code and the extra take the same constant,
                            // 1, which matches the check in the permission branch below.
                            usbManager.requestPermission(usbDevice, PendingIntent.getBroadcast(UsbCommonPlugin.this.mUniSDKInstance.getContext(), ACTION_USB_DEVICE_ATTACHED_PERMISSION_REQUEST_CODE, permissionRequest, 0));
                            return;
                        }
                        UsbDeviceVo usbDeviceVo = new UsbDeviceVo();
                        try {
                            usbDeviceVo.setDeviceClass(usbDevice.getDeviceClass());
                            usbDeviceVo.setDeviceId(usbDevice.getDeviceId());
                            usbDeviceVo.setVendorId(usbDevice.getVendorId());
                            usbDeviceVo.setProductId(usbDevice.getProductId());
                            usbDeviceVo.setProductName(usbDevice.getProductName());
                            usbDeviceVo.setStability(usbDevice.getDeviceSubclass());
                            usbDeviceVo.setInterfaceCount(usbDevice.getInterfaceCount());
                            usbDeviceVo.setConfigurationCount(usbDevice.getConfigurationCount());
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                usbDeviceVo.setVersion(usbDevice.getVersion());
                            }
                            usbDeviceVo.setDeviceSubclass(usbDevice.getDeviceSubclass());
                            if (usbDevice.getInterfaceCount() > 0) {
                                usbDeviceVo.setInterfaceClass(usbDevice.getInterface(0).getInterfaceClass());
                            }
                            usbDeviceVo.setDeviceProtocol(usbDevice.getDeviceProtocol());
                            usbDeviceVo.setSerialNumber(usbDevice.getSerialNumber());
                            usbDeviceVo.setDeviceName(usbDevice.getDeviceName());
                            usbDeviceVo.setManufacturerName(usbDevice.getManufacturerName());
                        } catch (Exception e) {
                            e.printStackTrace();
                            map.put("exception", e);
                        }
                        // Code is "200" even when a getter threw and the exception was stored.
                        map.put("code", "200");
                        map.put("msg", "设备已插入");
                        map.put("event", "1");
                        map.put("usbDeviceVo", usbDeviceVo);
                        mWXSDKInstance.fireGlobalEventCallback("usbBroadcastReceiverEvent", map);
                    }
                } else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                    Log.d("BroadcastReceiver", "设备已拔出");
                    ToastUtils.showToast("设备已拔出");
                    UsbDeviceVo usbDeviceVo = new UsbDeviceVo();
                    try {
                        usbDeviceVo.setDeviceClass(usbDevice.getDeviceClass());
                        usbDeviceVo.setDeviceId(usbDevice.getDeviceId());
                        usbDeviceVo.setVendorId(usbDevice.getVendorId());
                        usbDeviceVo.setProductId(usbDevice.getProductId());
                        usbDeviceVo.setProductName(usbDevice.getProductName());
                        usbDeviceVo.setStability(usbDevice.getDeviceSubclass());
                        usbDeviceVo.setInterfaceCount(usbDevice.getInterfaceCount());
                        usbDeviceVo.setConfigurationCount(usbDevice.getConfigurationCount());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            usbDeviceVo.setVersion(usbDevice.getVersion());
                        }
                        usbDeviceVo.setDeviceSubclass(usbDevice.getDeviceSubclass());
                        if (usbDevice.getInterfaceCount() > 0) {
                            usbDeviceVo.setInterfaceClass(usbDevice.getInterface(0).getInterfaceClass());
                        }
                        usbDeviceVo.setDeviceProtocol(usbDevice.getDeviceProtocol());
                        usbDeviceVo.setSerialNumber(usbDevice.getSerialNumber());
                        usbDeviceVo.setDeviceName(usbDevice.getDeviceName());
                        usbDeviceVo.setManufacturerName(usbDevice.getManufacturerName());
                    } catch (Exception e) {
                        e.printStackTrace();
                        map.put("exception", e);
                    }
                    map.put("code", "200");
                    map.put("msg", "设备已拔出");
                    map.put("event", "0");
                    map.put("usbDeviceVo", usbDeviceVo);
                    mWXSDKInstance.fireGlobalEventCallback("usbBroadcastReceiverEvent", map);
                }
                return;
            }
            // Locks on the receiver object itself, so permission replies are handled one at a
            // time.
            synchronized (this) {
                // A reply without a device, or with the grant flag false or missing, is only
                // logged as refused.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && usbDevice != null) {
                    Log.d("BroadcastReceiver", "USB设备请求已同意");
                    // -1 is the fallback when the extra is missing, as for replies to
                    // permissionIntent from initUsb or connectUsbPrinter, which therefore send no
                    // event.
                    int request_code = intent.getIntExtra("request_code", -1);
                    if (request_code == ACTION_USB_DEVICE_ATTACHED_PERMISSION_REQUEST_CODE) {
                        UsbDeviceVo usbDeviceVo = new UsbDeviceVo();
                        try {
                            usbDeviceVo.setDeviceClass(usbDevice.getDeviceClass());
                            usbDeviceVo.setDeviceId(usbDevice.getDeviceId());
                            usbDeviceVo.setVendorId(usbDevice.getVendorId());
                            usbDeviceVo.setProductId(usbDevice.getProductId());
                            usbDeviceVo.setProductName(usbDevice.getProductName());
                            usbDeviceVo.setStability(usbDevice.getDeviceSubclass());
                            usbDeviceVo.setInterfaceCount(usbDevice.getInterfaceCount());
                            usbDeviceVo.setConfigurationCount(usbDevice.getConfigurationCount());
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                usbDeviceVo.setVersion(usbDevice.getVersion());
                            }
                            usbDeviceVo.setDeviceSubclass(usbDevice.getDeviceSubclass());
                            if (usbDevice.getInterfaceCount() > 0) {
                                usbDeviceVo.setInterfaceClass(usbDevice.getInterface(0).getInterfaceClass());
                            }
                            usbDeviceVo.setDeviceProtocol(usbDevice.getDeviceProtocol());
                            usbDeviceVo.setSerialNumber(usbDevice.getSerialNumber());
                            usbDeviceVo.setDeviceName(usbDevice.getDeviceName());
                            usbDeviceVo.setManufacturerName(usbDevice.getManufacturerName());
                        } catch (Exception e) {
                            e.printStackTrace();
                            map.put("exception", e);
                        }
                        map.put("code", "200");
                        map.put("msg", "设备已插入");
                        map.put("event", "1");
                        map.put("usbDeviceVo", usbDeviceVo);
                        mWXSDKInstance.fireGlobalEventCallback("usbBroadcastReceiverEvent", map);
                    }
                } else {
                    Log.d("BroadcastReceiver", "USB设备请求被拒绝");
                }
            }
        }
    };


    /**
     * Prepares USB access for the page. Repeat calls reuse the existing UsbManager, permission
     * intent and receiver, and only ask again for devices still lacking permission. A failed toast
     * setup, for example when the context is not an Activity, is recorded as subErrorMsg while
     * code stays "200". Any other exception gives code "500".
     */
    @UniJSMethod(uiThread = false)
    public void initUsb(JSONObject options, UniJSCallback callback) throws JSONException {
        JSONObject ret = new JSONObject();
        Map<String, Object> data = new HashMap<String, Object>();
        try {
            try {
                Activity activity = (Activity) this.mUniSDKInstance.getContext();
                ToastUtils.init(activity);
            } catch (Exception e) {
                e.printStackTrace();
                ret.put("subErrorMsg", "初始化吐司失败");
            }

            if (usbManager == null) {
                usbManager = (UsbManager) mUniSDKInstance.getContext().getSystemService(Context.USB_SERVICE);
            }
            if (permissionIntent == null) {
                permissionIntent = PendingIntent.getBroadcast(mUniSDKInstance.getContext(), 0, new Intent(ACTION_USB_PERMISSION), 0);
            }
            // The receiver is registered before the permission requests below, so their replies
            // can be received.
            initUsbReceiver(mUniSDKInstance.getContext());
            // Each device without permission triggers its own request. Replies come back through
            // permissionIntent, which sends no event to the page.
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                if (!usbManager.hasPermission(device)) { //当前usb设备没有usb访问权限
                    usbManager.requestPermission(device, permissionIntent); //这里会弹出用户权限弹窗
                }
            }
            ret.put("code", "200");
            ret.put("msg", "初始化USB成功");
            ret.put("data", data);
        } catch (Exception e) {
            e.printStackTrace();
            ret.put("code", "500");
            ret.put("msg", "初始化USB失败");
        }
        callback.invoke(ret);
    }

    /**
     * Lists permitted attached devices in data.usbDeviceVoList. Devices without permission are
     * skipped silently, so an empty list can mean no devices or none permitted yet.
     */
    @UniJSMethod(uiThread = false)
    public void getUsbDevices(JSONObject options, UniJSCallback callback) throws JSONException {
        JSONObject ret = new JSONObject();
        Map<String, Object> data = new HashMap<String, Object>();
        try {
            if (usbManager == null) {
                ToastUtils.showToast("初始化USB失败");
                ret.put("code", "500");
                ret.put("msg", "初始化USB失败");
                callback.invoke(ret);
                return;
            }
            List<UsbDeviceVo> usbDeviceVoList = new ArrayList<UsbDeviceVo>();
            for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
                if (!usbManager.hasPermission(usbDevice)) {
                    continue;
                }
                UsbDeviceVo usbDeviceVo = new UsbDeviceVo();
                // The entry is added before its fields are filled, so a getter that throws leaves
                // a partly filled entry in the list. The exception is stored under e, and a later
                // one replaces an earlier one.
                usbDeviceVoList.add(usbDeviceVo);
                try {
                    usbDeviceVo.setDeviceClass(usbDevice.getDeviceClass());
                    usbDeviceVo.setDeviceId(usbDevice.getDeviceId());
                    usbDeviceVo.setVendorId(usbDevice.getVendorId());
                    usbDeviceVo.setProductId(usbDevice.getProductId());
                    usbDeviceVo.setProductName(usbDevice.getProductName());
                    usbDeviceVo.setStability(usbDevice.getDeviceSubclass());
                    usbDeviceVo.setInterfaceCount(usbDevice.getInterfaceCount());
                    usbDeviceVo.setConfigurationCount(usbDevice.getConfigurationCount());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        usbDeviceVo.setVersion(usbDevice.getVersion());
                    }
                    usbDeviceVo.setDeviceSubclass(usbDevice.getDeviceSubclass());
                    if (usbDevice.getInterfaceCount() > 0) {
                        usbDeviceVo.setInterfaceClass(usbDevice.getInterface(0).getInterfaceClass());
                    }
                    usbDeviceVo.setDeviceProtocol(usbDevice.getDeviceProtocol());
                    usbDeviceVo.setSerialNumber(usbDevice.getSerialNumber());
                    usbDeviceVo.setDeviceName(usbDevice.getDeviceName());
                    usbDeviceVo.setManufacturerName(usbDevice.getManufacturerName());
                } catch (Exception e) {
                    e.printStackTrace();
                    ret.put("e", e);
                }
            }
            data.put("usbDeviceVoList", usbDeviceVoList);
            ret.put("code", "200");
            ret.put("msg", "获取USB设备列表成功");
            ret.put("data", data);
        } catch (Exception e) {
            e.printStackTrace();
            ret.put("code", "500");
            ret.put("msg", "获取USB设备列表失败");
            ret.put("e", e);
        }
        callback.invoke(ret);
    }

    /**
     * Selects and opens a printer. options.serialNumber must match the device's serial number, and
     * options.interfaceIndex picks the interface, which must have the printer class. The first
     * permitted device that meets both is chosen. An empty serial number matches nothing, so the
     * result is then 连接失败.
     */
    @UniJSMethod(uiThread = false)
    public void connectUsbPrinter(JSONObject options, UniJSCallback callback) throws JSONException {
        JSONObject ret = new JSONObject();
        Map<String, Object> data = new HashMap<String, Object>();
        try {
            if (usbManager == null) {
                ToastUtils.showToast("初始化USB失败");
                ret.put("code", "500");
                ret.put("msg", "初始化USB失败");
                callback.invoke(ret);
                return;
            }
            String serialNumber = options.getString("serialNumber");
            // fastjson's getIntValue gives 0 when the key is missing, so interface 0 is the
            // default.
            int interfaceIndex = options.getIntValue("interfaceIndex");
            // 首先检查选择USB打印机是否在设备列表里
            UsbPrinterDevice selectedPrinter = null;
            // Example: with interfaceIndex 1, a permitted device with a single interface makes
            // getInterface(1) throw. The outer catch then answers 操作失败 without trying later
            // devices.
            for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
                if (usbManager.hasPermission(usbDevice)) {//判断有没有权限访问USB
                    //  首先检查该设备接口是否符合 要求
                    if (usbDevice.getInterface(interfaceIndex).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                        //首先检查 USB 打印机 序列号 是否为空
                        if (StringUtil.isEmpty(serialNumber)) {
                            //为空则 跳过该设备；
                            continue;
                        }
                        //根据指定打印机的序列号、和 当前遍历到的 USB打印的序列号 是否一致
                        if (!serialNumber.equals(usbDevice.getSerialNumber())) {
                            //不一致 则执行下一次遍历
                            continue;
                        }
                    } else {
                        continue;
                    }
                } else {
                    //我们发现 USB 设备 失去里访问权限，则重新申请 USB设备访问的权限；
                    usbManager.requestPermission(usbDevice, permissionIntent);
                    // A device without permission gets a new request and is skipped. The call
                    // fails now, and may succeed if it is made again after the user agrees.
                    continue;
                }
                // Only reached when every check above passed.
                selectedPrinter = new UsbPrinterDevice(interfaceIndex, usbDevice);
                break;
            }
            if (selectedPrinter == null) {
                ret.put("code", "500");
                ret.put("msg", "连接失败");
                callback.invoke(ret);
                return;
            }
            //保存选择了的USB设备和 对应的 Interface；
            this.usbPrinterDevice = selectedPrinter;
            //连接USB 打印机；
            if (connectUsbPrinter() == null) {
                // Null means the device lacked permission (a request was made) or openDevice
                // returned null. usbPrinterDevice keeps the selection either way.
                ret.put("code", "500");
                ret.put("msg", "连接失败");
                callback.invoke(ret);
                return;
            }
            ret.put("code", "200");
            ret.put("msg", "操作成功");
            ret.put("data", data);
        } catch (Exception e) {
            e.printStackTrace();
            ret.put("code", "500");
            ret.put("msg", "操作失败");
        }
        callback.invoke(ret);
    }

    /**
     * Closes the open connection, if any, and keeps the selection in usbPrinterDevice. usbPrinter
     * then refuses to send until connectUsbPrinter opens a connection again. The answer is "200"
     * even when nothing was open.
     */
    @UniJSMethod(uiThread = false)
    public void closeConnectDevice(JSONObject options, UniJSCallback callback) throws JSONException {
        JSONObject ret = new JSONObject();
        Map<String, Object> data = new HashMap<String, Object>();
        try {
            closeConnectUsbPrinter();
            ret.put("code", "200");
            ret.put("msg", "操作成功");
            ret.put("data", data);
        } catch (Exception e) {
            e.printStackTrace();
            ret.put("code", "500");
            ret.put("msg", "操作失败");
        }
        callback.invoke(ret);
    }

    /**
     * Prints raw bytes given as a JSON array of integers.
     */
    @UniJSMethod(uiThread = false)
    public void usbPrinter(JSONArray datas, UniJSCallback callback) throws JSONException {
        JSONObject ret = new JSONObject();
        Map<String, Object> data = new HashMap<String, Object>();
        try {
            if (usbManager == null) {
                ToastUtils.showToast("初始化USB失败");
                ret.put("code", "500");
                ret.put("msg", "初始化USB失败");
                callback.invoke(ret);
                return;
            }
            byte[] buffer = new byte[datas.size()];
            for (int i = 0; i < datas.size(); i++) {
                int value = datas.getInteger(i);
                // Only the low 8 bits are kept: 27 becomes 0x1B, 255 and -1 both become 0xFF, and
                // 256 becomes 0. A null element makes getInteger return null, and unboxing it
                // throws, which the catch answers with 操作失败.
                buffer[i] = (byte) (value & 0xFF);
            }

            // Nothing sent, for example when no printer is connected, is reported as 操作失败.
            if (!usbPrinter(buffer)) {
                ret.put("code", "500");
                ret.put("msg", "操作失败");
                callback.invoke(ret);
                return;
            }
            ret.put("code", "200");
            ret.put("msg", "操作成功");
            ret.put("data", data);
        } catch (Exception e) {
            e.printStackTrace();
            ret.put("code", "500");
            ret.put("msg", "操作失败");
        }
        callback.invoke(ret);
    }

    /**
     * Prints bytes given as one Base64 string.
     */
    @UniJSMethod(uiThread = false)
    public void usbPrinterBase64Data(String base64Data, UniJSCallback callback) throws JSONException {
        JSONObject ret = new JSONObject();
        Map<String, Object> data = new HashMap<String, Object>();
        try {
            if (usbManager == null) {
                ToastUtils.showToast("初始化USB失败");
                ret.put("code", "500");
                ret.put("msg", "初始化USB失败");
                callback.invoke(ret);
                return;
            }

            byte[] buffer = null;
            // java.util.Base64 exists from API 26 (Android O), and older devices use
            // android.util.Base64. Either decoder throws IllegalArgumentException on malformed
            // input, which the catch turns into 操作失败.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                buffer = Base64.getDecoder().decode(base64Data);
            } else {
                buffer = android.util.Base64.decode(base64Data, android.util.Base64.DEFAULT);
            }

            if (buffer == null || !usbPrinter(buffer)) {
                ret.put("code", "500");
                ret.put("msg", "操作失败");
                callback.invoke(ret);
                return;
            }

            ret.put("code", "200");
            ret.put("msg", "操作成功");
            ret.put("data", data);
        } catch (Exception e) {
            e.printStackTrace();
            ret.put("code", "500");
            ret.put("msg", "操作失败");
        }
        callback.invoke(ret);
    }

    /**
     * Accepts either form in one method: a JSON array of integers as in usbPrinter, or a Base64
     * string as in usbPrinterBase64Data, converted the same way.
     */
    @UniJSMethod(uiThread = false)
    public void usbPrinterObject(Object uniData, UniJSCallback callback) throws JSONException {
        JSONObject ret = new JSONObject();
        Map<String, Object> data = new HashMap<String, Object>();
        try {
            if (usbManager == null) {
                ToastUtils.showToast("初始化USB失败");
                ret.put("code", "500");
                ret.put("msg", "初始化USB失败");
                callback.invoke(ret);
                return;
            }
            byte[] buffer = null;
            if (uniData instanceof JSONArray) {
                JSONArray datas = (JSONArray) uniData;
                buffer = new byte[datas.size()];
                for (int i = 0; i < datas.size(); i++) {
                    int value = datas.getInteger(i);
                    // Uses the same low-byte masking as usbPrinter: 300 (0x12C) becomes 0x2C.
                    buffer[i] = (byte) (value & 0xFF);
                }
            } else if (uniData instanceof String) {
                String base64Data = (String) uniData;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    buffer = Base64.getDecoder().decode(base64Data);
                } else {
                    buffer = android.util.Base64.decode(base64Data, android.util.Base64.DEFAULT);
                }
            }

            // Any argument other than a JSONArray or a String leaves the buffer null. Nothing is
            // sent, and 操作失败 is returned.
            if (buffer == null || !usbPrinter(buffer)) {
                ret.put("code", "500");
                ret.put("msg", "操作失败");
                callback.invoke(ret);
                return;
            }

            ret.put("code", "200");
            ret.put("msg", "操作成功");
            ret.put("data", data);
        } catch (Exception e) {
            e.printStackTrace();
            ret.put("code", "500");
            ret.put("msg", "操作失败");
        }
        callback.invoke(ret);
    }

    /**
     * Returns true only when a bulk OUT endpoint took the whole buffer.
     */
    private boolean usbPrinter(byte[] bytes) {
        boolean printed = false;
        try {
            // Preconditions are that a printer was selected and that a connection was opened by
            // connectUsbPrinter. Failures here show a toast and return false.
            if (usbPrinterDevice == null) {
                ToastUtils.showToast("未连接打印设备");
                return false;
            }

            if (usbDeviceConnection == null) {
                ToastUtils.showToast("连接设备失败");
                return false;
            }

            // The interface is looked up again from the stored index on each print, not cached.
            final UsbInterface usbInterface = usbPrinterDevice.getUsbDevice().getInterface(usbPrinterDevice.getInterfaceIndex());
            for (int index = 0; index < usbInterface.getEndpointCount(); ++index) {
                final UsbEndpoint usbEndpoint = usbInterface.getEndpoint(index);
                // Endpoints of other types or directions are skipped. An interface with no bulk
                // OUT endpoint leaves printed false.
                if (usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    // 数据发往每个批量输出端点；声明接口失败时停止
                    try {
                        // The finally below runs before each continue and before the return, so
                        // the interface is released after every attempt, successful or not.
                        if (usbDeviceConnection.claimInterface(usbInterface, true)) {
                            // Each transfer waits at most 3000 ms. A timeout or a short transfer
                            // leaves printed unchanged.
                            if (usbDeviceConnection.bulkTransfer(usbEndpoint, bytes, bytes.length, 3000) == bytes.length) {
                                // Once true it stays true, so one endpoint that takes the full
                                // buffer is enough even if a later one fails.
                                printed = true;
                            }
                            // Moves on to the next bulk OUT endpoint, so the same bytes are sent
                            // once per such endpoint.
                            continue;
                        }
                        // Reached only when claimInterface returned false. After the toast and the
                        // release, the method stops and returns what earlier endpoints achieved.
                        ToastUtils.showToast("声明接口失败");
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtils.showToast("发送打印指令错误");
                        // An exception from the claim or the transfer skips this endpoint, but the
                        // loop keeps trying the rest.
                        continue;
                    } finally {
                        usbDeviceConnection.releaseInterface(usbInterface);
                    }
                    return printed;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showToast("连接打印设备发送指令错误");
        }
        return printed;
    }

    /**
     * Reopens the stored selection, and returns null when nothing was selected.
     */
    private UsbDeviceConnection connectUsbPrinter() {
        if (usbPrinterDevice != null && usbPrinterDevice.getUsbDevice() != null) {
            return connectUsbPrinter(usbPrinterDevice.getUsbDevice());
        }
        return null;
    }

    /**
     * Opens a connection to usbDevice, stores it in usbDeviceConnection and returns that field.
     * Without permission it only asks and returns null, since the old connection was already
     * closed.
     */
    private UsbDeviceConnection connectUsbPrinter(UsbDevice usbDevice) {
        try {
            // Closed first, so a reconnect never leaves the previous connection open.
            closeConnectUsbPrinter();
            if (usbDevice != null) {
                if (!usbManager.hasPermission(usbDevice)) {//判断有没有权限
                    usbManager.requestPermission(usbDevice, permissionIntent); //这里会弹出用户权限弹窗
                } else {
                    //如果已经有权限了就打开设备
                    usbDeviceConnection = usbManager.openDevice(usbDevice);
                    if (usbDeviceConnection != null) {
                        // Only fills a selection that is missing, using interface 0 when none
                        // exists. An existing selection keeps its interface index.
                        if (usbPrinterDevice == null) {
                            usbPrinterDevice = new UsbPrinterDevice(0, usbDevice);
                        } else if (usbPrinterDevice.getUsbDevice() == null) {
                            usbPrinterDevice.setUsbDevice(usbDevice);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showToast("连接打印机错误");
        }
        // After an exception, this returns whatever the field holds at that point.
        return usbDeviceConnection;
    }

    /**
     * A second call finds the field null and does nothing.
     */
    private void closeConnectUsbPrinter() {
        if (usbDeviceConnection != null) {
            usbDeviceConnection.close();
            usbDeviceConnection = null;
        }
    }

    private void initUsbReceiver(Context context) {
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED); //接受USB设备插入广播
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            filter.addAction(ACTION_USB_PERMISSION); //接受USB权限请求结果广播
            // Registered on the application context, and onActivityDestroy unregisters on the same
            // context. Unregistering a receiver from a context that did not register it throws
            // IllegalArgumentException.
            context.getApplicationContext().registerReceiver(usbBroadcastReceiver, filter);
            receiverRegistered = true;
        }
    }

    /**
     * The page is gone, so the receiver registered by initUsb is released.
     */
    @Override
    public void onActivityDestroy() {
        if (receiverRegistered) {
            // The flag is cleared so that a later initUsb can register the receiver again.
            mUniSDKInstance.getContext().getApplicationContext().unregisterReceiver(usbBroadcastReceiver);
            receiverRegistered = false;
        }
    }
}
