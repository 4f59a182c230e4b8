/*
 * Wraps USB serial access around a single shared port, sPort. openSerial probes every attached
 * driver, takes the first port found, and either opens it at once or asks for permission and lets
 * mPermissionReceiver open it when the grant broadcast arrives. writeSerial, readSerial and
 * closeSerial then act on sPort and return -1 while none is held, so a successful open, direct or
 * through the receiver, must come first.
 */
package alex.myapplication.driver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UsbSerialInterfaces {
	String TAG = "UsbSerialInterfaces";
	private Context context;
	private UsbManager mUsbManager;
    private UsbSerialPort sPort = null;
    UsbDeviceConnection connection = null;
    private final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    
    public UsbSerialInterfaces(Context context) {
    	this.context = context;
    }
    
    /**
     * Adds 256 to negative bytes to get the unsigned value, so -1 becomes 255 and gives "FF";
     * there is no zero padding, so 0x0A gives "A".
     */
    private static String byteToString(byte buf) {
		int temp_x = buf;
		if(temp_x < 0){
			temp_x += 256;
		}
		return (Integer.toHexString(temp_x)).toUpperCase();
	}

    /**
     * Returns 0 when the port is opened here. ERROR_NO_PERMISSION means the open was deferred to
     * the permission receiver, and this return value never reports that later outcome.
     */
    public int openSerial(){
    	int status = 0;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        final List<UsbSerialDriver> drivers =
                UsbSerialProber.getDefaultProber().findAllDrivers(mUsbManager);

        final List<UsbSerialPort> result = new ArrayList<UsbSerialPort>();
        for (final UsbSerialDriver driver : drivers) {
            final List<UsbSerialPort> ports = driver.getPorts();
            Log.d(TAG, String.format("+ %s: %s port%s",
                    driver, ports.size(), ports.size() == 1 ? "" : "s"));
            result.addAll(ports);
        }
        
        // Only the first port of the first driver that has ports is used; any others are only
        // logged.
        if(result.isEmpty()){
        	sPort = null;
        	status = ERROR_NODEVICE;
        }else{
        	sPort = result.get(0);
        	if (sPort == null) {
                status = ERROR_NODEVICE;
            }else{
            	if(!mUsbManager.hasPermission(sPort.getDriver().getDevice())){
                	// The receiver is registered before the request so the grant broadcast is
                	// caught; the receiver unregisters itself when it fires.
                	context.registerReceiver(mPermissionReceiver, new IntentFilter(ACTION_USB_PERMISSION));
                	status = ERROR_NO_PERMISSION;
                	Log.d(TAG, "no permission");
                	PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
                	mUsbManager.requestPermission(sPort.getDriver().getDevice(), permissionIntent);
            	}else{
            		connection = mUsbManager.openDevice(sPort.getDriver().getDevice());
            		if (connection == null) {
          	    	  status = ERROR_OPEN_DEVICE;
            		}else{
            			try {
            				sPort.open(connection);
            				// Sets 115200 baud, 8 data bits, 1 stop bit and no parity; the
            				// receiver applies the same settings.
            				sPort.setParameters(115200, 8, 1, UsbSerialPort.PARITY_NONE);
            			} catch (IOException e) {
            				Log.e(TAG, "Error setting up device: " + e.getMessage(), e);
            				try {
            					sPort.close();
            				} catch (IOException e2) {
            					// Ignore.
            				}
            				// Clearing sPort makes later read, write and close calls return -1
            				// instead of using a half-opened port.
            				sPort = null;
            				status = ERROR_OPEN_DEVICE;
            			}
            		}
            	}
            }
        }
        
        return status;
    }
    
    /**
     * Returns the count from sPort.write, or -1 with no port; on IOException it returns 0 after
     * printing the trace.
     */
    public int writeSerial(byte[] send, int timeout){
    	int res = 0;
    	
    	if(sPort == null){
    		res = -1;
    	}else{
	    	try {
				res = sPort.write(send, timeout);
				Log.d(TAG, "write:"+res);
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	
    	return res;
    }
    
    /**
     * Waits up to 2000 ms. A negative length or an IOException maps to ERROR_OPEN_DEVICE, which is
     * -1, the same value returned when there is no port.
     */
    public int readSerial(byte[] receive){
    	int res = 0;
    	int length;

    	if(sPort == null){
    		res = -1;
    	}else{
	    	try {
	    		length = sPort.read(receive, 2000);
				Log.d(TAG, "read:"+length);
				if(length < 0){
					res = ERROR_OPEN_DEVICE;
				}else{
					res = length;
				}
			} catch (IOException e) {
				res = ERROR_OPEN_DEVICE;
				e.printStackTrace();
			}
    	}
    	
    	return res;
    }
    
    /**
     * Returns 1 after any close attempt, even if close threw. sPort keeps its reference
     * afterwards.
     */
    public int closeSerial(){
    	int res = 0;
    	
    	if(sPort == null){
    		res = -1;
    	}else {
    		try {
				sPort.close();
			} catch (IOException e) {
			}
    		
    		res = 1;
    	}
    	
    	return res;
    }
    
    /** USB permission broadcast receiver */
	 private BroadcastReceiver mPermissionReceiver = new BroadcastReceiver() {
	 @Override
	 public void onReceive(Context context, Intent intent) {
	 String action = intent.getAction();
	 if (action.equals(ACTION_USB_PERMISSION)) {
	 UsbSerialInterfaces.this.context.unregisterReceiver(this);
        boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED,false);
	     if (granted) {
	    	    Log.d(TAG, "usb permission granted");
	    	    // The connection opened here is local; the connection field is not updated. If
	    	    // permission is denied, or the open fails, sPort stays set but unopened.
	    	    UsbDeviceConnection connection = mUsbManager.openDevice(sPort.getDriver().getDevice());
       			if (connection != null) {
       				try {
       					sPort.open(connection);
       					sPort.setParameters(115200, 8, 1, UsbSerialPort.PARITY_NONE);
       				} catch (IOException e) {
       					Log.e(TAG, "Error setting up device: " + e.getMessage(), e);
       					try {
       						sPort.close();
       					} catch (IOException e2) {
       							// Ignore.
       					}
       					sPort = null;
       				}
       			}
	     }
       }
	 }
	 };
    
    /**
     * The error codes are negative so callers can tell them apart from byte counts;
     * ERROR_OPEN_DEVICE shares -1 with the no-port result.
     */
    static final int ERROR_NODEVICE = -2;
    static final int ERROR_NO_PERMISSION = -3;
    static final int ERROR_OPEN_DEVICE = -1;
}
