/*
 * Tests I80AlphaPrinterHelper against PrintService, a receiver that answers each request broadcast
 * with its status string and records what it is asked to print. The helper waits for answers that
 * arrive on the main looper, so each call that talks to the service runs on a worker thread while
 * the test thread idles the looper. The tests also check createQrCode's byte layout against zxing.
 */
package ru.quaralix.cachboxtouch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import ru.quaralix.stubs.PrintService;
import ru.quaralix.stubs.StartApp;

@RunWith(RobolectricTestRunner.class)
public class I80AlphaPrinterHelperTest {

    /**
     * The format code that createQrCode takes for a QR code; the layout test compares its output
     * with zxing's QR_CODE encoding.
     */
    private static final int QR_CODE = 11;

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void forgetThePreviousTestsContext() {
        // The helper keeps its context and receiver in static fields. Clearing them makes each
        // test start uninitialised, which the first printString call below relies on.
        ReflectionHelpers.setStaticField(I80AlphaPrinterHelper.class, "serviceIntentReceiver", null);
        ReflectionHelpers.setStaticField(I80AlphaPrinterHelper.class, "ctx_", null);
    }

    /** Calls the helper off the main thread, as the app does, while the main looper runs. */
    private static void offMainThread(Runnable call) {
        Thread worker = new Thread(call);
        worker.start();
        // Waits for the worker to end while running queued main-thread work; after a minute it
        // returns even if the worker is still alive.
        StartApp.idleUntil(() -> !worker.isAlive());
    }

    private static int status() {
        // Carries the status from the worker thread back to the caller.
        AtomicInteger status = new AtomicInteger();
        offMainThread(() -> status.set(I80AlphaPrinterHelper.getPrinterStatus()));
        return status.get();
    }

    @Test
    public void printTextQrCodeAndFeed() {
        PrintService service = PrintService.install(app);
        byte[] qr = I80AlphaPrinterHelper.createQrCode("t=20261216T1944&s=100.00", 120, 120, QR_CODE);
        int[] printed = new int[2];
        offMainThread(() -> {
            printed[0] = I80AlphaPrinterHelper.printString("no context yet");
            I80AlphaPrinterHelper.initPrinter(app);
            printed[1] = I80AlphaPrinterHelper.printString("ИТОГ =100.00");
            I80AlphaPrinterHelper.printBitMap(app, qr, 1);
            I80AlphaPrinterHelper.printFeed();
        });
        // Before initPrinter there is no context, so printString gives -17 without reaching the
        // service, which records only the second string.
        assertEquals(-17, printed[0]);
        assertEquals(0, printed[1]);
        assertEquals(Arrays.asList("ИТОГ =100.00"), service.printedStrings);
        assertArrayEquals(qr, service.printedBitmaps.get(0));
        assertEquals(1, service.feeds);
        assertEquals("I80ALPHA_PRINTER", I80AlphaPrinterHelper.getPrinterVersion("unknown"));
    }

    @Test
    public void statusOfThePrinter() {
        PrintService service = PrintService.install(app);
        offMainThread(() -> I80AlphaPrinterHelper.initPrinter(app));
        // Each status string maps to its own code: Printer_Ok to 0, Printer_PaperLack to -1,
        // Printre_TooHot to -2 and Printer_Vol_TooLow to -3.
        assertEquals(0, status());
        service.status = "Printer_PaperLack";
        assertEquals(-1, status());
        service.status = "Printre_TooHot";
        assertEquals(-2, status());
        service.status = "Printer_Vol_TooLow";
        assertEquals(-3, status());
        app.unregisterReceiver(service);
        // With the receiver gone no answer arrives, and the status falls back to -17.
        assertEquals(-17, status());
    }

    @Test
    public void initLaunchesThePrintServiceWhenItDoesNotAnswer() {
        offMainThread(() -> I80AlphaPrinterHelper.initPrinter(app));
        // Nothing is launched while the package manager knows no launcher activity for the print
        // service's package.
        assertNull(shadowOf(app).getNextStartedActivity());

        ComponentName launcher = new ComponentName("ru.quaralix.i80printservice", "ru.quaralix.i80printservice.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        offMainThread(() -> I80AlphaPrinterHelper.initPrinter(app));
        // Once a MAIN/LAUNCHER activity is registered for that package, initPrinter starts it when
        // no answer comes.
        assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void qrCodeIsSizeThenRowsOfBits() throws Exception {
        String text = "t=20261216T1944&s=100.00&fn=9999078900012345";
        byte[] qr = I80AlphaPrinterHelper.createQrCode(text, 100, 100, QR_CODE);
        BitMatrix matrix = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, 100, 100);
        int width = ByteBuffer.wrap(qr).getInt(0);
        int height = ByteBuffer.wrap(qr).getInt(4);
        assertEquals(matrix.getWidth(), width);
        assertEquals(matrix.getHeight(), height);
        int stride = (width + 7) / 8;
        assertEquals(8 + stride * height, qr.length);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Pixel x of row y sits in byte 8 + y * stride + x / 8, with the most significant
                // bit leftmost. For example, x = 9 is mask 0x40 in the row's second byte.
                boolean dark = (qr[8 + y * stride + x / 8] & (0x80 >> (x % 8))) != 0;
                assertEquals(matrix.get(x, y), dark);
            }
        }
    }

    @Test
    public void refusedBarcodeGivesEightZeroBytes() {
        // EAN-13 cannot encode text without digits, so the result is only a zero header, meaning
        // width 0 and height 0 with no rows.
        assertArrayEquals(new byte[8], I80AlphaPrinterHelper.createQrCode("no digits", 100, 100, 7 /* EAN_13 */));
    }
}
