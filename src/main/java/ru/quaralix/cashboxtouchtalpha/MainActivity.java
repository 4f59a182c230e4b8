package ru.quaralix.cashboxtouchtalpha;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import ru.quaralix.cachboxtouch.I80AlphaFnHelper;
import ru.quaralix.cachboxtouch.I80AlphaPrinterHelper;

/**
 * The launcher: connects to the printer and opens the fiscal drive's port. Both helpers wait for
 * answers that arrive on the main thread, so they run on a worker thread.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context context = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                I80AlphaPrinterHelper.initPrinter(context);
                I80AlphaFnHelper.openPort(context);
            }
        }, "start").start();
    }
}
