package alex.myapplication.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * One serial port of a {@link UsbSerialDriver}. Reads and writes give the byte count, negative
 * when the transfer fails.
 */
public interface UsbSerialPort {
  public static final int PARITY_NONE = 0;

  public UsbSerialDriver getDriver();
  public void open(UsbDeviceConnection connection) throws IOException;
  public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;
  public int write(byte[] src, int timeoutMillis) throws IOException;
  public int read(byte[] dest, int timeoutMillis) throws IOException;
  public void close() throws IOException;
}
