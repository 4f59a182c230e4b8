package ru.quaralix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Stand-in for the fiscal drive, a USB device that cannot be had here: a CDC ACM device
 * attached to Robolectric's UsbManager, and a shadow of UsbDeviceConnection (use it with
 * {@code @Config(shadows = FiscalDriveDevice.class)}) that plays the drive's side of the bulk
 * transfers: what the app writes is kept in {@link #received}, and each read takes the next
 * answer queued in {@link #answers}, or fails with -1 after its timeout when none is queued.
 * The last line coding (CDC SET_LINE_CODING) that the app set is kept in {@link #lineCoding}.
 */
@Implements(UsbDeviceConnection.class)
public class FiscalDriveDevice extends ShadowUsbDeviceConnection {

    public static final ByteArrayOutputStream received = new ByteArrayOutputStream();
    public static final BlockingQueue<byte[]> answers = new LinkedBlockingQueue<>();
    public static byte[] lineCoding;

    /** Attaches a new drive, with or without the app's permission to use it. */
    public static UsbDevice attach(Context context, boolean hasPermission) {
        received.reset();
        answers.clear();
        lineCoding = null;
        UsbInterface control = new UsbInterface(0, 0, "control", UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 16)});
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "fiscal drive", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[] {control, data});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 2, 0, 0,
                "maker", "fiscal drive", "1.0", new UsbConfiguration[] {configuration}, "0001",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(device, hasPermission);
        return device;
    }

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index,
            byte[] buffer, int length, int timeout) {
        if (requestType == 0x21 && request == 0x20) {
            lineCoding = Arrays.copyOf(buffer, length);
        }
        return length;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            received.write(buffer, 0, length);
            return length;
        }
        try {
            byte[] answer = answers.poll(timeout, TimeUnit.MILLISECONDS);
            if (answer == null) {
                return -1;
            }
            int size = Math.min(length, answer.length);
            System.arraycopy(answer, 0, buffer, 0, size);
            return size;
        } catch (InterruptedException e) {
            return -1;
        }
    }
}
