/*
 * Starts MainActivity under Robolectric with the print service receiver installed and a permitted
 * fiscal drive attached. It then checks the GH_LOGGER log for two things: that the printer
 * answered its status request and that the port opened.
 */
package ru.quaralix.cashboxtouchtalpha;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import ru.quaralix.cachboxtouch.I80AlphaFnHelper;
import ru.quaralix.cachboxtouch.I80AlphaPrinterHelper;
import ru.quaralix.stubs.FiscalDriveDevice;
import ru.quaralix.stubs.PrintService;
import ru.quaralix.stubs.StartApp;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FiscalDriveDevice.class)
public class MainActivityTest {

    @Test
    public void startConnectsThePrinterAndOpensTheFiscalDrive() {
        // Clears the helpers' static state so the test sees no port or receiver left over from
        // another test.
        ReflectionHelpers.setStaticField(I80AlphaPrinterHelper.class, "serviceIntentReceiver", null);
        ReflectionHelpers.setStaticField(I80AlphaFnHelper.class, "USB_SERIAL", null);
        Application app = RuntimeEnvironment.getApplication();
        PrintService.install(app);
        FiscalDriveDevice.attach(app, true);

        Robolectric.buildActivity(MainActivity.class).setup();
        // onCreate only starts a worker thread, so the main looper has to run to deliver the print
        // service's answers, until the port-open log line appears.
        StartApp.idleUntil(StartApp::portOpened);

        // Log lines must match exactly, including the trailing space after true.
        assertTrue(logged("alp: PRINTER_STATUS_RECEIVED: true "));
        assertTrue(logged("i80fn: OPEN port: true"));
    }

    private static boolean logged(String line) {
        return ShadowLog.getLogsForTag("GH_LOGGER").stream().anyMatch(item -> item.msg.equals(line));
    }
}
