/*
 * Drives a separate print service app through broadcasts: each request goes as an explicit
 * broadcast to the service package, and the answer comes back to a receiver that initPrinter
 * registers. Each public request starts a worker thread and joins it, and the worker polls a
 * volatile flag that the receiver sets, giving up after a fixed number of sleeps. All state is
 * static: the Context, the receiver, the payloads the workers send, the finished flags and the
 * last answer text. initPrinter must run first because every request needs ctx_; createQrCode
 * stands alone and builds the packed bitmap that printBitMap sends.
 */
package ru.quaralix.cachboxtouch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.nio.ByteBuffer;
import java.util.Arrays;

import ru.quaralix.common.GhLogger;

public class I80AlphaPrinterHelper {

    /**
     * Set by initPrinter; while it is null, print and feed requests are skipped and the status
     * query sends nothing.
     */
    private static Context ctx_ = null;
    /**
     * Non-null only while registered, so initPrinter registers once and stopPrinter unregisters
     * once.
     */
    private static BroadcastReceiver serviceIntentReceiver = null;

    // Печать стоки
    private static String stringForPrint = "";
    /**
     * Like stringForPrint, this is written by the public print call just before its worker starts,
     * and the worker reads it when it builds the broadcast.
     */
    private static byte[] bitmapArrayForPrint = null;
    /**
     * These flags are volatile because the receiver writes them on its own thread while the
     * workers poll them; each worker clears its own flag before sending, so an earlier answer
     * cannot end a new wait.
     */
    private static volatile boolean statusReceived = false;
    private static volatile boolean printStringFinished = false;
    private static volatile boolean printBitmapFinished = false;
    private static volatile boolean printFeedFinished = false;
    /**
     * Holds the text of the most recent answer of any of the four kinds, and getPrinterStatus
     * interprets it.
     */
    private static volatile String lastReceivedStatus = "";

    private static void saveBitmap( Bitmap bmp, int count ){
    }

    /**
     * Each answer action sets its own flag, but only when the intent has an "answer" extra;
     * without that extra nothing changes and the waiting worker runs to its timeout.
     */
    private static void createReceiver(Context ctx){
        Log.v("GH_LOGGER", "createReceiver");
        IntentFilter theFilter = new IntentFilter();
        theFilter.addAction("ru.quaralix.i80.action.STATUS_ANSWER");
        theFilter.addAction("ru.quaralix.i80.action.PRINT_STRING_ANSWER");
        theFilter.addAction("ru.quaralix.i80.action.PRINT_FEED_ANSWER");
        theFilter.addAction("ru.quaralix.i80.action.PRINT_BITMAP_ANSWER");
        serviceIntentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive( Context context, Intent intent) {
                String intentName = intent.getAction();
                if( intentName.equals("ru.quaralix.i80.action.STATUS_ANSWER")){
                    if( intent.hasExtra("answer") ) {
                        lastReceivedStatus = intent.getStringExtra("answer");
                        Log.v("GH_LOGGER", "STATUS_RECEIVED " + lastReceivedStatus );
                        statusReceived = true;
                    }
                } else if( intentName.equals("ru.quaralix.i80.action.PRINT_STRING_ANSWER")){
                    if( intent.hasExtra("answer") ) {
                        Log.v("GH_LOGGER", "PRINT_STATUS_RECEIVED " + intent.getStringExtra("answer") );
                        printStringFinished = true;
                        lastReceivedStatus = intent.getStringExtra("answer");
                    }
                } else if( intentName.equals("ru.quaralix.i80.action.PRINT_BITMAP_ANSWER")){
                    if( intent.hasExtra("answer") ) {
                        Log.v("GH_LOGGER", "PRINT_BITMAP_STATUS_RECEIVED " + intent.getStringExtra("answer") );
                        printBitmapFinished = true;
                        lastReceivedStatus = intent.getStringExtra("answer");
                    }
                } else if( intentName.equals("ru.quaralix.i80.action.PRINT_FEED_ANSWER")){
                    if( intent.hasExtra("answer") ) {
                        Log.v("GH_LOGGER", "PRINT_FEED_STATUS_RECEIVED " + intent.getStringExtra("answer") );
                        printFeedFinished = true;
                        lastReceivedStatus = intent.getStringExtra("answer");
                    }
                }
            }
        };
        ctx.registerReceiver(serviceIntentReceiver, theFilter);
        GhLogger.addLogString("alp", "BROADCAST_RECEIVER_REGISTERED");
    }

    /**
     * Encodes str with ZXing and packs the matrix one bit per module, most significant bit first,
     * after an 8-byte header holding the width then the height.
     */
    public static byte[] createQrCode( String str, int wid, int hgt, int barCodeType){

        // преобразовать типы QR кодов
        BarcodeFormat type = BarcodeFormat.values()[barCodeType];

        try {

            com.google.zxing.Writer writer = new MultiFormatWriter();

            BitMatrix matrix = writer.encode(str, type, wid, hgt);

            // The encoder can return a matrix of a different size from the one requested, so the
            // header and the packing use the actual size.
            wid = matrix.getWidth();
            hgt = matrix.getHeight();

            // Each row is rounded up to whole bytes: a width of 21 gives w = 3, and the array
            // length is 3*21+8 = 71.
            int w = wid % 8 == 0 ? wid / 8 : wid / 8 + 1;

            byte data[] = new byte[w * hgt + 8];

            Arrays.fill(data, (byte) 0);

            for (int y = 0; y < hgt; y++) {
                for (int x = 0; x < wid; x++) {
                    if (matrix.get(x, y)) {
                        // With w = 3, the module at x = 10, y = 2 lands in byte 2*3+8+1 = 15 under
                        // mask 0x80>>2 = 0x20.
                        int pos = y * w + 8 + x / 8;
                        int bitNum = x % 8;
                        data[pos] |= 0x80 >> bitNum;
                    }
                }
            }

            // ByteBuffer writes big-endian by default, so a width of 21 becomes the bytes
            // 0,0,0,21.
            byte[] wbytes = ByteBuffer.allocate(4).putInt(wid).array();
            byte[] hbytes = ByteBuffer.allocate(4).putInt(hgt).array();

            data[0] = wbytes[0];
            data[1] = wbytes[1];
            data[2] = wbytes[2];
            data[3] = wbytes[3];

            data[4] = hbytes[0];
            data[5] = hbytes[1];
            data[6] = hbytes[2];
            data[7] = hbytes[3];
            return data;
        } catch( Exception e){

            // On any encoding error the result is a bare header with width and height 0.
            byte[] ret = new byte[8];
            Arrays.fill(ret, (byte) 0);
            GhLogger.addLogString("alp", "QR create error: "+e.toString());
            return ret;
        }
    }

    private static class WaitPrintStringThread extends Thread{
        @Override
        public void run() {
            super.run();
            // The worker waits up to 60 sleeps of 1000 ms, about 60 s, and it sleeps once before
            // its first check.
            int counter = 60;
            printStringFinished = false;
            Log.v("GH_LOGGER", "PRINT_STRING_THREAD_STARTED");
            if( ctx_ != null ) {
                Intent intent = new Intent();
                intent.setAction("ru.quaralix.i80.action.PRINT_STRING");
                intent.setPackage("ru.quaralix.i80printservice");
                intent.putExtra("print_string", stringForPrint );
                ctx_.sendBroadcast(intent);
            }
            do{
                try { sleep(1000); } catch (Exception e){}
                Log.v("GH_LOGGER", String.format("PRINT_WATING counter: %d", counter));
                counter--;
            } while ( !printStringFinished && counter != 0 );
        }
    }

    /**
     * Same send-and-wait pattern as the string worker, with the same limit of about 60 s, but it
     * sends bitmapArrayForPrint.
     */
    private static class WaitPrintBitmapThread extends Thread{
        @Override
        public void run() {
            super.run();
            int counter = 60;
            printBitmapFinished = false;
            Log.v("GH_LOGGER", "PRINT_BITMAP_THREAD_STARTED");
            if( ctx_ != null ) {
                Intent intent = new Intent();
                intent.setAction("ru.quaralix.i80.action.PRINT_BITMAP");
                intent.setPackage("ru.quaralix.i80printservice");
                intent.putExtra("print_bitmap", bitmapArrayForPrint );
                ctx_.sendBroadcast(intent);
            }
            do{
                try { sleep(1000); } catch (Exception e){}
                Log.v("GH_LOGGER", String.format("PRINT_BITMAP_WATING counter: %d", counter));
                counter--;
            } while ( !printBitmapFinished && counter != 0 );
        }
    }

    private static class WaitFeedThread extends Thread{
        @Override
        public void run() {
            super.run();
            // The feed waits up to 30 sleeps of 500 ms, about 15 s.
            int counter = 30;
            printFeedFinished = false;
            Log.v("GH_LOGGER", "FEED_THREAD_STARTED");
            if( ctx_ != null ) {
                Intent intent = new Intent();
                intent.setAction("ru.quaralix.i80.action.PRINT_FEED");
                intent.setPackage("ru.quaralix.i80printservice");
                ctx_.sendBroadcast(intent);
            }
            do{
                try { sleep(500); } catch (Exception e){}
                Log.v("GH_LOGGER", String.format("FEED_WATING counter: %d", counter));
                counter--;
            } while ( !printFeedFinished && counter != 0 );
        }
    }

    private static class WaitStatusThread extends Thread{

        @Override
        public void run() {
            super.run();
            // The status wait is 80 polls of 50 ms, about 4 s.
            int counter = 10 * 8;
            statusReceived = false;
            Log.v("GH_LOGGER", "REQUEST_STATUS");
            if( ctx_ != null ) {
                Intent intent = new Intent();
                intent.setAction("ru.quaralix.i80.action.GET_STATUS");
                intent.setPackage("ru.quaralix.i80printservice");
                ctx_.sendBroadcast(intent);
            }
            do{
                try {sleep(50);}catch (Exception e){}
                Log.v("GH_LOGGER", String.format("STATUS_WATING counter: %d", counter));
                counter--;
            } while( !statusReceived && counter != 0 );
        }
    }

    /**
     * Blocks the caller until the feed answer arrives or the wait runs out; the outcome is only
     * logged, not returned.
     */
    public static void printFeed(){

        Log.v("GH_LOGGER", "printFeed");
        GhLogger.log("alp", "PRINT_FEED_REQUESTED");

        if( ctx_ != null ) {

            try {
                WaitFeedThread waitThread = new WaitFeedThread();
                waitThread.start();
                waitThread.join();
            } catch (Exception e){
                GhLogger.log("alp", "FEED_THREAD_ERROR: "+e.toString());
            }
        } else {
            GhLogger.log("alp", "FEED_FAILS: no context");
        }

    }

    // Задает контекст для взаимодействия с сервисом принтера
    public static void initPrinter(Context ctx){

        // Stores the context and registers the receiver if none is registered, then asks for
        // status. If no answer comes, it opens the service package's launch activity and asks once
        // more; without a launch intent it logs and returns.
        Log.v("GH_LOGGER", "initPrinter");
        GhLogger.addLogString("alp", "INIT_PRINTER_REQUESTED");
        ctx_ = ctx;
        if( serviceIntentReceiver == null ) {
            createReceiver(ctx_);
        }
        getPrinterStatus();
        if( !statusReceived ){
            GhLogger.addLogString("alp", "INIT: no printer status. try start print service");
            Intent intent = ctx_.getPackageManager().getLaunchIntentForPackage("ru.quaralix.i80printservice");
            if( intent == null ){
                GhLogger.addLogString("alp", "INIT: no printer status after start service.");
                return;
            }
            // NEW_TASK is set because the activity is started from a Context that may not be an
            // Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
            getPrinterStatus();
            if( !statusReceived ){
                GhLogger.addLogString("alp", "INIT: no printer status after start service.");
            } else {
                GhLogger.addLogString("alp", "INIT: status received after start service");
            }
        }

    }

    /**
     * Clearing the reference lets a later initPrinter register again; ctx_ is left set.
     */
    public static void stopPrinter(){
        Log.v("GH_LOGGER", "stopPrinter");
        if( serviceIntentReceiver != null ){
            ctx_.unregisterReceiver(serviceIntentReceiver);
            serviceIntentReceiver = null;
        }
    }

    // Возвращает версию принтера
    public static String getPrinterVersion( String defaultVersion ){
        // Returns a fixed identifier and does not read defaultVersion.
        Log.v("GH_LOGGER", "getPrinterVersion");
        GhLogger.addLogString("ma", "PRINTER_VERSION_REQUESTED");
        return "I80ALPHA_PRINTER";
    }

    /**
     * Blocks for up to about 4 s. It returns -1 for a paper fault, -2 for the overheat answer, -3
     * for low voltage or an unknown state, 0 for any other answer and -17 when no status answer
     * arrives.
     */
    public static int getPrinterStatus(){
        Log.v("GH_LOGGER", "getPrinterStatus");
        GhLogger.log("alp", "PRINTER_STATUS_REQUESTED");

        try{
            WaitStatusThread waitStatusThread = new WaitStatusThread();
            waitStatusThread.start();
            waitStatusThread.join();
        } catch (Exception e){
            GhLogger.log("alp", "PRINTER_STATUS_ERROR: "+e.toString());
        }

        Log.v("GH_LOGGER", "STATUS_RECEIVED: "+ ( statusReceived ? "true" : "false" ));
        GhLogger.log("alp", "PRINTER_STATUS_RECEIVED: "+(statusReceived ? "true" : "false")+" ");

        // statusReceived is set only by STATUS_ANSWER, but lastReceivedStatus can also be written
        // by print answers that arrive during the wait.
        if( statusReceived && lastReceivedStatus != null ){
            if( lastReceivedStatus.equals("Printer_PaperLack") ||
                    lastReceivedStatus.equals("Printer_PaperTypeError") ){
                return -1;
            } else if ( lastReceivedStatus.equals("Printre_TooHot") ){
                return -2;
            } else if ( lastReceivedStatus.equals("Printer_Vol_TooLow") ||
                    lastReceivedStatus.equals("print_Unknow") ){
                return -3;
            }
            return 0;
        }
        return -17;
    }

    /**
     * Returns -17 without a context or when no answer comes within about 60 s, and 0 once the
     * service answers, whatever the answer text says.
     */
    public static int printString( String value ) {
        Log.v("GH_LOGGER", "printString" );
        stringForPrint = value;
        GhLogger.addLogString("alp", "PRINT_STRING_REQUESTED");
        if( ctx_ == null ){
            GhLogger.addLogString("alp", "PRINT_FAILS: no context");
            return -17;
        } else {
            try {
                WaitPrintStringThread waitThread = new WaitPrintStringThread();
                waitThread.start();
                waitThread.join();
            } catch (Exception e){
                GhLogger.log("alp", "PRINT_STRING_THREAD_ERROR: "+e.toString());
            }
        }
        return printStringFinished ? 0 : -17;
    }

    // Печат QR кода
    public static void printBitMap( Context ctx, byte[] qr_data, int thickness) {
        // Blocks for up to about 60 s; the answer is only logged, and thickness only appears in
        // the log.
        Log.v("GH_LOGGER", "printBitMap" );
        bitmapArrayForPrint = qr_data;
        GhLogger.log("alp", "PRINT_BITMAP_REQUESTED: "+String.format("%d", thickness));
        if( ctx_ == null ){
            GhLogger.addLogString("alp", "PRINT_FAILS: no context");
        } else {
            try {
                WaitPrintBitmapThread waitThread = new WaitPrintBitmapThread();
                waitThread.start();
                waitThread.join();
            } catch (Exception e){
                GhLogger.log("alp", "PRINT_BITMAP_THREAD_ERROR: "+e.toString());
            }
        }
    }
}
