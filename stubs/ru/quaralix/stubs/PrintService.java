package ru.quaralix.stubs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the print-service app ru.quaralix.i80printservice, which drives the terminal's
 * printer and is not part of this project: it answers each request broadcast with the matching
 * answer broadcast, its "answer" extra holding {@link #status}, and keeps what it was given to
 * print.
 */
public class PrintService extends BroadcastReceiver {

    private static final String ACTION = "ru.quaralix.i80.action.";

    public String status = "Printer_Ok";
    public final List<String> printedStrings = new ArrayList<>();
    public final List<byte[]> printedBitmaps = new ArrayList<>();
    public int feeds;

    /** Installs the service: it answers from now on. */
    public static PrintService install(Context context) {
        PrintService service = new PrintService();
        IntentFilter filter = new IntentFilter();
        for (String request : new String[] {"GET_STATUS", "PRINT_STRING", "PRINT_BITMAP", "PRINT_FEED"}) {
            filter.addAction(ACTION + request);
        }
        context.registerReceiver(service, filter);
        return service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String request = intent.getAction().substring(ACTION.length());
        if (request.equals("PRINT_STRING")) {
            printedStrings.add(intent.getStringExtra("print_string"));
        } else if (request.equals("PRINT_BITMAP")) {
            printedBitmaps.add(intent.getByteArrayExtra("print_bitmap"));
        } else if (request.equals("PRINT_FEED")) {
            feeds++;
        }
        context.sendBroadcast(new Intent(ACTION + request.replace("GET_", "") + "_ANSWER")
                .putExtra("answer", status));
    }
}
