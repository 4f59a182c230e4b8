package ru.quaralix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import ru.quaralix.cashboxtouchtalpha.MainActivity;

/**
 * Starts the app under Robolectric, its Android host here, with the stand-ins for the
 * print-service app and the fiscal drive, and shows the app's log: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FiscalDriveDevice.class)
public class StartApp {

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        PrintService.install(app);
        FiscalDriveDevice.attach(app, true);
        Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil(() -> portOpened());
    }

    /** Whether the start has tried to open the fiscal drive's port: its last step. */
    public static boolean portOpened() {
        return ShadowLog.getLogsForTag("GH_LOGGER").stream()
                .anyMatch(item -> item.msg.startsWith("i80fn: OPEN port"));
    }

    /**
     * Runs the main looper, as the host does, until done (or a minute has passed): the app's
     * broadcast answers are delivered there while its worker threads wait for them.
     */
    public static void idleUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
