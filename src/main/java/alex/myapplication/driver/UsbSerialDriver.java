/*
 * Abstraction over a USB device and the serial ports it exposes.
 */
package alex.myapplication.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver {
  public UsbDevice getDevice();
  public List<UsbSerialPort> getPorts();
}
