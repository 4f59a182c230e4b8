/*
 * Runs I80AlphaFnHelper against a CDC ACM device attached to Robolectric's UsbManager.
 * FiscalDriveDevice shadows the connection: it records the bytes written and serves queued answers
 * to reads. The tests cover opening with and without permission, the line coding sent on open, a
 * single command exchange, and the empty results after a close or a failed read.
 */
package ru.quaralix.cachboxtouch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import ru.quaralix.stubs.FiscalDriveDevice;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FiscalDriveDevice.class)
public class I80AlphaFnHelperTest {

    private static final byte[] COMMAND = {0x04, 0x01, 0x00, 0x30, (byte) 0xA2, 0x5C};
    private static final byte[] ANSWER = {0x04, 0x02, 0x00, 0x00, 0x01, (byte) 0xC8, 0x3E};

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void forgetThePreviousTestsPort() {
        // The helper keeps its port in a static field; clearing it stops a port opened by an
        // earlier test from carrying over.
        ReflectionHelpers.setStaticField(I80AlphaFnHelper.class, "USB_SERIAL", null);
    }

    @Test
    public void openExchangeClose() {
        FiscalDriveDevice.attach(app, true);
        assertTrue(I80AlphaFnHelper.openPort(app));
        // 115200 baud little-endian, 1 stop bit, no parity, 8 data bits
        assertArrayEquals(new byte[] {0x00, (byte) 0xC2, 0x01, 0x00, 0, 0, 8}, FiscalDriveDevice.lineCoding);

        FiscalDriveDevice.answers.add(ANSWER);
        // exec writes the command and returns the answer it reads back unchanged.
        assertArrayEquals(ANSWER, I80AlphaFnHelper.exec(COMMAND, 1000));
        assertArrayEquals(COMMAND, FiscalDriveDevice.received.toByteArray());

        assertTrue(I80AlphaFnHelper.closePort());
        // After the port is closed, exec returns an empty array rather than throwing.
        assertEquals(0, I80AlphaFnHelper.exec(COMMAND, 1000).length);
    }

    @Test
    public void openFailsWithoutADevice() {
        assertFalse(I80AlphaFnHelper.openPort(app));
    }

    @Test
    public void permissionReplyOpensThePort() {
        UsbDevice device = FiscalDriveDevice.attach(app, false);
        // Without permission the open fails, and exec has no port to use.
        assertFalse(I80AlphaFnHelper.openPort(app));
        assertEquals(0, I80AlphaFnHelper.exec(COMMAND, 1000).length);

        ((UsbManager) app.getSystemService(Context.USB_SERVICE)).grantPermission(device);
        // openPort is not called again here: the permission broadcast, delivered on the main
        // looper by idle(), is what opens the port.
        app.sendBroadcast(new Intent("com.android.example.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();

        FiscalDriveDevice.answers.add(ANSWER);
        assertArrayEquals(ANSWER, I80AlphaFnHelper.exec(COMMAND, 1000));
    }

    @Test
    public void failedReadGivesNoAnswer() {
        FiscalDriveDevice.attach(app, true);
        assertTrue(I80AlphaFnHelper.openPort(app));
        // No answer is queued, so the shadow's read waits out its 1000 ms timeout and returns -1.
        // exec then gives an empty array, even though the command was still written.
        assertEquals(0, I80AlphaFnHelper.exec(COMMAND, 1000).length);
        assertArrayEquals(COMMAND, FiscalDriveDevice.received.toByteArray());
    }
}
