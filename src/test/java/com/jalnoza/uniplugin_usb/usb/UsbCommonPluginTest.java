/*
 * Drives UsbCommonPlugin as a page would, with Robolectric shadows in place of the USB stack:
 * RecordingConnection captures what bulkTransfer sends or makes it fail, RecordingUsbManager holds
 * permission requests so tests can grant or deny them later, and listeners collect every callback
 * answer and usbBroadcastReceiverEvent. setUp resets the static shadow state and the ToastUtils
 * context before each test, since both are static and would otherwise leak between tests. Most
 * tests attach devices, call initUsb, connect by serial, then check answer codes, sent bytes,
 * toasts and events.
 */
package com.jalnoza.uniplugin_usb.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalnoza.uniplugin_usb.usb.entity.UsbDeviceVo;
import com.jalnoza.uniplugin_usb.usb.utils.ToastUtils;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbCommonPluginTest.RecordingConnection.class, UsbCommonPluginTest.RecordingUsbManager.class})
public class UsbCommonPluginTest {

    /** Records every bulk transfer as "endpoint address:bytes"; while failing, each one fails as a timeout does. */
    @Implements(UsbDeviceConnection.class)
    public static class RecordingConnection extends ShadowUsbDeviceConnection {
        /**
         * Static because Robolectric creates shadow instances itself; setUp must clear it between
         * tests.
         */
        static final List<String> sent = new ArrayList<String>();
        static boolean failing;

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // bulkTransfer signals failure with a negative result, so the plugin sees each
            // transfer fail.
            if (failing) {
                return -1;
            }
            // Only the first length bytes are recorded, and the address prints in decimal:
            // endpoint 0x01 with bytes {27, 1} gives "1:[27, 1]".
            sent.add(endpoint.getAddress() + ":" + Arrays.toString(Arrays.copyOf(buffer, length)));
            // Reporting the full length as transferred is what counts as success.
            return length;
        }
    }

    /** Keeps the PendingIntent of every permission request, for the test to answer as the system. */
    @Implements(UsbManager.class)
    public static class RecordingUsbManager extends ShadowUsbManager {
        /**
         * Static for the same reason as sent; no real request is made, so no permission result
         * arrives until answerPermission sends one.
         */
        static final List<PendingIntent> requests = new ArrayList<PendingIntent>();

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) {
            requests.add(pi);
        }
    }

    private Activity page;
    private UsbCommonPlugin plugin;
    // Every callback answer in call order; last() reads the newest.
    private final List<JSONObject> answers = new ArrayList<JSONObject>();
    private final List<Map<String, Object>> events = new ArrayList<Map<String, Object>>();
    private final UniJSCallback answer = new UniJSCallback() {
        @Override
        public void invoke(Object data) {
            answers.add((JSONObject) data);
        }
    };

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        RecordingConnection.sent.clear();
        RecordingConnection.failing = false;
        RecordingUsbManager.requests.clear();
        // A fresh app process has no toast context yet.
        Field context = ToastUtils.class.getDeclaredField("context");
        context.setAccessible(true);
        // Clearing the static field means tests such as callsBeforeInitUsbFailWithoutToast see no
        // toast left over from an earlier test's init.
        context.set(null, null);
        page = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = load(new UniSDKInstance(page));
        // Registered under the event name the plugin fires for attach, detach and
        // granted-permission events.
        plugin.mUniSDKInstance.addGlobalEventListener("usbBroadcastReceiverEvent", new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                events.add((Map<String, Object>) data);
            }
        });
    }

    // Sets both instance fields to the same page, as the runtime does when it loads the module.
    private static UsbCommonPlugin load(UniSDKInstance instance) {
        UsbCommonPlugin module = new UsbCommonPlugin();
        module.mUniSDKInstance = instance;
        module.mWXSDKInstance = instance;
        return module;
    }

    private JSONObject last() {
        return answers.get(answers.size() - 1);
    }

    private void assertAnswer(String code, String msg) {
        assertEquals(code, last().getString("code"));
        assertEquals(msg, last().getString("msg"));
    }

    private UsbDevice printer(String serial, boolean permitted) {
        // The device name ends in the serial, e.g. serial "A" gives /dev/bus/usb/001/A, so each
        // printer is distinct in the manager's list.
        UsbDevice device = SimulatedUsb.device("/dev/bus/usb/001/" + serial, serial, 7, SimulatedUsb.BULK_OUT);
        SimulatedUsb.attach(page, device, permitted);
        return device;
    }

    private void connect(String serial) {
        JSONObject options = new JSONObject();
        options.put("serialNumber", serial);
        options.put("interfaceIndex", 0);
        plugin.connectUsbPrinter(options, answer);
    }

    private void initAndConnect(String serial) {
        plugin.initUsb(new JSONObject(), answer);
        connect(serial);
        // Confirms the connection succeeded before the test relies on it.
        assertAnswer("200", "操作成功");
    }

    @Test
    public void initUsbAsksPermissionForDevicesWithoutIt() {
        printer("A", true);
        printer("B", false);
        plugin.initUsb(new JSONObject(), answer);
        assertAnswer("200", "初始化USB成功");
        assertNull(last().get("subErrorMsg"));
        // Only B lacks permission, so initUsb makes exactly one request, which is kept rather than
        // answered.
        assertEquals(1, RecordingUsbManager.requests.size());
    }

    @Test
    public void initUsbWithoutActivityStillSucceeds() {
        // An application context is not an Activity, which ToastUtils.init needs; initUsb still
        // succeeds but reports the toast failure in subErrorMsg.
        plugin = load(new UniSDKInstance(page.getApplication()));
        plugin.initUsb(new JSONObject(), answer);
        assertAnswer("200", "初始化USB成功");
        assertEquals("初始化吐司失败", last().getString("subErrorMsg"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void getUsbDevicesListsPermittedDevicesOnly() {
        printer("A", true);
        printer("B", false);
        plugin.initUsb(new JSONObject(), answer);
        plugin.getUsbDevices(new JSONObject(), answer);
        assertAnswer("200", "获取USB设备列表成功");
        // The list holds the UsbDeviceVo objects themselves, since the callback receives the
        // plugin's JSONObject directly.
        List<UsbDeviceVo> list = (List<UsbDeviceVo>) last().getJSONObject("data").get("usbDeviceVoList");
        assertEquals(1, list.size());
        UsbDeviceVo vo = list.get(0);
        assertEquals("A", vo.getSerialNumber());
        assertEquals("/dev/bus/usb/001/A", vo.getDeviceName());
        assertEquals(Integer.valueOf(7), vo.getInterfaceClass());
        assertEquals(Integer.valueOf(0x0483), vo.getVendorId());
        assertEquals("Maker", vo.getManufacturerName());
    }

    @Test
    public void connectUsbPrinterChoosesPrinterBySerial() {
        printer("A", true);
        // B's OUT endpoint has address 0x02, so a transfer recorded as "2:[1]" proves B, not A,
        // was chosen.
        UsbEndpoint outOfB = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        SimulatedUsb.attach(page, SimulatedUsb.device("/dev/bus/usb/001/B", "B", 7, outOfB), true);
        initAndConnect("B");
        plugin.usbPrinter(JSONArray.parseArray("[1]"), answer);
        assertEquals(Collections.singletonList("2:[1]"), RecordingConnection.sent);
    }

    @Test
    public void usbPrinterSendsLowBytesToBulkOutEndpointsOnly() {
        // An interrupt OUT endpoint, which must not receive print data.
        UsbEndpoint interruptOut = new UsbEndpoint(0x03, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10);
        SimulatedUsb.attach(page, SimulatedUsb.device("/dev/bus/usb/001/A", "A", 7,
                SimulatedUsb.BULK_IN, interruptOut, SimulatedUsb.BULK_OUT), true);
        initAndConnect("A");
        // Each number keeps only its low byte: 300 is 0x12C, giving 0x2C = 44, and 255 becomes
        // signed byte -1; only BULK_OUT at address 1 receives them, not BULK_IN or the interrupt
        // endpoint.
        plugin.usbPrinter(JSONArray.parseArray("[27, 300, 255]"), answer);
        assertAnswer("200", "操作成功");
        assertEquals(Collections.singletonList("1:[27, 44, -1]"), RecordingConnection.sent);
    }

    @Test
    public void base64AndObjectPrintsSendDecodedBytes() {
        printer("A", true);
        initAndConnect("A");
        plugin.usbPrinterBase64Data("GwE=", answer);
        assertAnswer("200", "操作成功");
        // usbPrinterObject takes a JSON array, whose numbers follow the same low-byte rule (258 is
        // 0x102, giving 2), or a Base64 string.
        plugin.usbPrinterObject(JSONArray.parseArray("[2, 258]"), answer);
        assertAnswer("200", "操作成功");
        plugin.usbPrinterObject("Aw==", answer);
        assertAnswer("200", "操作成功");
        assertEquals(Arrays.asList("1:[27, 1]", "1:[2, 2]", "1:[3]"), RecordingConnection.sent);
    }

    @Test
    public void closeConnectDeviceStopsPrinting() {
        printer("A", true);
        initAndConnect("A");
        plugin.closeConnectDevice(new JSONObject(), answer);
        assertAnswer("200", "操作成功");
        // After close, printing answers 500 and toasts the connection failure; initUsb already
        // ran, so the toast context is set.
        plugin.usbPrinter(JSONArray.parseArray("[1]"), answer);
        assertAnswer("500", "操作失败");
        assertTrue(RecordingConnection.sent.isEmpty());
        assertEquals("连接设备失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedTransferIsReportedAsFailure() {
        printer("A", true);
        initAndConnect("A");
        // From here every bulkTransfer returns -1, and all three print methods must answer 500.
        RecordingConnection.failing = true;
        plugin.usbPrinter(JSONArray.parseArray("[1]"), answer);
        assertAnswer("500", "操作失败");
        plugin.usbPrinterBase64Data("AQ==", answer);
        assertAnswer("500", "操作失败");
        plugin.usbPrinterObject("AQ==", answer);
        assertAnswer("500", "操作失败");
    }

    @Test
    public void attachAndDetachOfPermittedDeviceFireEvents() {
        plugin.initUsb(new JSONObject(), answer);
        // initUsb runs twice to check that repeating it does not double the receivers; otherwise
        // each broadcast would fire two events and the count below would be 4.
        plugin.initUsb(new JSONObject(), answer);
        UsbDevice device = printer("A", true);
        SimulatedUsb.broadcast(page, UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
        assertEquals("设备已插入", ShadowToast.getTextOfLatestToast());
        SimulatedUsb.broadcast(page, UsbManager.ACTION_USB_DEVICE_DETACHED, device);
        assertEquals("设备已拔出", ShadowToast.getTextOfLatestToast());

        assertEquals(2, events.size());
        assertEquals("1", events.get(0).get("event"));
        assertEquals("200", events.get(0).get("code"));
        assertEquals("设备已插入", events.get(0).get("msg"));
        assertEquals("A", ((UsbDeviceVo) events.get(0).get("usbDeviceVo")).getSerialNumber());
        assertEquals("0", events.get(1).get("event"));
        assertEquals("设备已拔出", events.get(1).get("msg"));
        assertEquals("A", ((UsbDeviceVo) events.get(1).get("usbDeviceVo")).getSerialNumber());
    }

    // Sends the kept PendingIntent with the extras the system would add, then idles the main
    // looper so the plugin's permission receiver runs.
    private void answerPermission(PendingIntent request, UsbDevice device, boolean granted) throws Exception {
        Intent result = new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
        request.send(page, 0, result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void attachWithoutPermissionFiresEventOnlyWhenItsRequestIsGranted() throws Exception {
        UsbDevice initial = printer("A", false);
        plugin.initUsb(new JSONObject(), answer);
        UsbDevice device = printer("B", false);
        SimulatedUsb.broadcast(page, UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
        assertEquals(2, RecordingUsbManager.requests.size());
        PendingIntent fromInit = RecordingUsbManager.requests.get(0);
        PendingIntent fromAttach = RecordingUsbManager.requests.get(1);
        // The attach-time request's saved intent carries request_code 1; below, only a grant of
        // that request fires an event.
        assertEquals(1, shadowOf(fromAttach).getSavedIntent().getIntExtra("request_code", -1));

        // Granting the init-time request and denying the attach-time one both leave events empty.
        answerPermission(fromInit, initial, true);
        answerPermission(fromAttach, device, false);
        assertTrue(events.isEmpty());

        answerPermission(fromAttach, device, true);
        assertEquals(1, events.size());
        assertEquals("1", events.get(0).get("event"));
        assertEquals("B", ((UsbDeviceVo) events.get(0).get("usbDeviceVo")).getSerialNumber());
    }

    @Test
    public void callsBeforeInitUsbFailWithoutToast() {
        JSONObject options = new JSONObject();
        options.put("serialNumber", "A");
        plugin.getUsbDevices(options, answer);
        plugin.connectUsbPrinter(options, answer);
        plugin.usbPrinter(JSONArray.parseArray("[1]"), answer);
        plugin.usbPrinterBase64Data("AQ==", answer);
        plugin.usbPrinterObject("AQ==", answer);
        // Each of the five calls answers exactly once, all with the same init failure.
        assertEquals(5, answers.size());
        for (JSONObject each : answers) {
            assertEquals("500", each.getString("code"));
            assertEquals("初始化USB失败", each.getString("msg"));
        }
        // No toast, because setUp cleared the ToastUtils context and initUsb never ran to set it.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectUsbPrinterFailsWithoutMatchingPrinter() {
        printer("A", true);
        SimulatedUsb.attach(page, SimulatedUsb.device("/dev/bus/usb/001/K", "K", 3, SimulatedUsb.BULK_OUT), true);
        plugin.initUsb(new JSONObject(), answer);
        // Fails for an unknown serial, an empty one, and K, whose interface class is 3, not 7.
        for (String serial : new String[]{"Z", "", "K"}) {
            connect(serial);
            assertAnswer("500", "连接失败");
        }
    }

    @Test
    public void malformedBase64Fails() {
        printer("A", true);
        initAndConnect("A");
        plugin.usbPrinterBase64Data("not base64!", answer);
        assertAnswer("500", "操作失败");
        plugin.usbPrinterObject("not base64!", answer);
        assertAnswer("500", "操作失败");
        // Neither call reached bulkTransfer, so malformed input fails before anything is sent.
        assertTrue(RecordingConnection.sent.isEmpty());
    }
}
