/*
 * Builds one CdcAcmSerialDriver for each attached device that has a CDC data interface with both
 * bulk IN and bulk OUT endpoints. Other devices are skipped, and the list is empty when nothing
 * matches.
 */
package alex.myapplication.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the attached devices that a driver here can serve: CDC ACM devices.
 */
public class UsbSerialProber {
  /**
   * A single shared instance, which holds no state.
   */
  private static final UsbSerialProber DEFAULT = new UsbSerialProber();

  public static UsbSerialProber getDefaultProber() {
    return DEFAULT;
  }

  public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
    final List<UsbSerialDriver> drivers = new ArrayList<UsbSerialDriver>();
    for (final UsbDevice device : usbManager.getDeviceList().values()) {
      if (CdcAcmSerialDriver.findDataInterface(device) != null) {
        drivers.add(new CdcAcmSerialDriver(device));
      }
    }
    return drivers;
  }
}
