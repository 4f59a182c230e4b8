/*
 * Wraps one shared USB serial connection: openPort creates the driver object with the given
 * Context and opens it, exec writes a command and reads one reply, and closePort releases the
 * port. All three methods use the static USB_SERIAL, so exec needs openPort to have run first, and
 * the driver's integer result codes become booleans plus log lines.
 */
package ru.quaralix.cachboxtouch;

import alex.myapplication.driver.UsbSerialInterfaces;

import android.content.Context;

import ru.quaralix.common.GhLogger;

public class I80AlphaFnHelper {

    /**
     * Created on the first openPort call and then reused, so the Context passed to later openPort
     * calls is not used.
     */
    private static UsbSerialInterfaces USB_SERIAL = null;

    public static boolean openPort(Context context){
        boolean result = true;
        if( USB_SERIAL == null ){
            USB_SERIAL = new UsbSerialInterfaces(context);
        }
        int openResult = USB_SERIAL.openSerial();
        // Result codes handled here are 0 for success, -2 for no device and -3 for no permission;
        // any other value is logged with its number and counts as failure.
        if( openResult == 0 ){
            GhLogger.log("i80fn", "OPEN port: true" );
        } else if ( openResult == -2 ){
            GhLogger.log("i80fn", "OPEN port: false. Serial device unconnected" );
            result = false;
        } else if ( openResult == -3 ){
            GhLogger.log("i80fn", "OPEN port: false. no permission to use serial" );
            result = false;
        } else {
            GhLogger.log("i80fn", String.format( "OPEN port: false. open serial failed. %d", openResult ));
            result = false;
        }
        return result;
    }

    public static boolean closePort(){
        boolean result = true;
        // A port that was never created, or a negative closeSerial code, still counts as closed;
        // only a non-negative code other than 1 makes closePort return false.
        if( USB_SERIAL ==  null ) {
            GhLogger.log("i80fn", "CLOSE port: true. Object not been created before");
        } else {
            int closeResult = USB_SERIAL.closeSerial();
            if( closeResult < 0 ){
                GhLogger.log("i80fn", "CLOSE port: true. Please open the serial first");
            } else if(closeResult == 1 ){
                GhLogger.log("i80fn", "CLOSE port: true");
            } else {
                GhLogger.log("i80fn", String.format("CLOSE port: false. %d", closeResult ));
                result = false;
            }
        }
        return result;
    }

    /**
     * Writes cmd with the timeout, then does a single read into a 32 KiB buffer and copies out
     * exactly the bytes read. A 5-byte reply gives a 5-byte array. A partial write, a negative
     * read size or a zero-size read all give an empty array.
     */
    public static byte[] exec(byte[] cmd, int timeOut ) {

        byte[] result = new byte[0];

        GhLogger.log("i80fn", "EXEC: called");
        int sendResult = USB_SERIAL.writeSerial(cmd, timeOut);
        if( sendResult != cmd.length){
            GhLogger.log("i80fn", "EXEC: send fails");
            return result;
        }
        GhLogger.log("i80fn", String.format("EXEC: write size %d", cmd.length));
        byte[] data = new byte[32*1024];
        int size = USB_SERIAL.readSerial(data);
        GhLogger.log("i80fn", String.format("EXEC: Real read size: %d", size));
        if (size < 0) {
            GhLogger.log("i80fn", "EXEC: read after send empty");
            return result;
        }
        result = new byte[size];
        System.arraycopy( data, 0, result, 0, size );
        return result;
    }
}
