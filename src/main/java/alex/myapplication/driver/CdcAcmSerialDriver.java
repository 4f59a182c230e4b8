/*
 * Serves a USB CDC ACM device as a single serial port through Android's USB host API, and
 * UsbSerialProber uses findDataInterface to decide which devices qualify. The port must be opened
 * with a connection before any other call. open claims the data interface and caches its two bulk
 * endpoints and the control interface id. setParameters sends the line coding to that control
 * interface, read and write are single bulk transfers, and close drops the connection so later
 * calls throw.
 */
package alex.myapplication.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * A CDC ACM device (USB communications class) with its one serial port: a data interface with a
 * bulk IN and a bulk OUT endpoint, and a control interface that takes the line coding.
 */
public class CdcAcmSerialDriver implements UsbSerialDriver {
  /**
   * In USB terms, request type 0x21 is host-to-device, class request, interface recipient, and
   * 0x20 is the CDC SET_LINE_CODING request.
   */
  private static final int SET_LINE_CODING_REQUEST_TYPE = 0x21;
  private static final int SET_LINE_CODING = 0x20;
  private static final int CONTROL_TIMEOUT_MILLIS = 5000;

  private final UsbDevice device;
  /**
   * The port is created once per driver, so getPorts returns the same object every time.
   */
  private final UsbSerialPort port = new CdcAcmSerialPort();

  public CdcAcmSerialDriver(UsbDevice device) {
    this.device = device;
  }

  @Override
  public UsbDevice getDevice() {
    return device;
  }

  @Override
  public List<UsbSerialPort> getPorts() {
    return Collections.singletonList(port);
  }

  /** The CDC data interface with both bulk endpoints, or null when the device has none. */
  static UsbInterface findDataInterface(UsbDevice device) {
    for (int i = 0; i < device.getInterfaceCount(); i++) {
      UsbInterface usbInterface = device.getInterface(i);
      // When several interfaces qualify, the one with the lowest index is returned.
      if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA
          && findBulkEndpoint(usbInterface, UsbConstants.USB_DIR_IN) != null
          && findBulkEndpoint(usbInterface, UsbConstants.USB_DIR_OUT) != null) {
        return usbInterface;
      }
    }
    return null;
  }

  /**
   * Returns the first bulk endpoint that has the given direction, or null when the interface has
   * none.
   */
  private static UsbEndpoint findBulkEndpoint(UsbInterface usbInterface, int direction) {
    for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
      UsbEndpoint endpoint = usbInterface.getEndpoint(i);
      if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
          && endpoint.getDirection() == direction) {
        return endpoint;
      }
    }
    return null;
  }

  private class CdcAcmSerialPort implements UsbSerialPort {
    private UsbDeviceConnection connection;
    private UsbInterface dataInterface;
    private int controlInterfaceId;
    private UsbEndpoint readEndpoint;
    private UsbEndpoint writeEndpoint;

    @Override
    public UsbSerialDriver getDriver() {
      return CdcAcmSerialDriver.this;
    }

    @Override
    public void open(UsbDeviceConnection connection) throws IOException {
      this.connection = connection;
      dataInterface = findDataInterface(device);
      if (!connection.claimInterface(dataInterface, true)) {
        throw new IOException("Could not claim the data interface");
      }
      // When there are several communications-class interfaces, the last one found sets the id;
      // when there are none, the id keeps its earlier value, which is 0 on a fresh port.
      for (int i = 0; i < device.getInterfaceCount(); i++) {
        if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
          controlInterfaceId = device.getInterface(i).getId();
        }
      }
      readEndpoint = findBulkEndpoint(dataInterface, UsbConstants.USB_DIR_IN);
      writeEndpoint = findBulkEndpoint(dataInterface, UsbConstants.USB_DIR_OUT);
    }

    @Override
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity)
        throws IOException {
      // The seven bytes are the baud rate in little-endian order, then the stop-bit code, parity
      // and data bits. For 115200 (0x0001C200) the first four bytes are 00 C2 01 00. A stop-bit
      // count of 1 becomes code 0, and any other count passes through unchanged.
      byte[] lineCoding = {
          (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
          (byte) (stopBits == 1 ? 0 : stopBits), (byte) parity, (byte) dataBits};
      // wValue is 0 and wIndex is the control interface id found by open; a negative result from
      // controlTransfer counts as failure.
      if (openConnection().controlTransfer(SET_LINE_CODING_REQUEST_TYPE, SET_LINE_CODING, 0,
          controlInterfaceId, lineCoding, lineCoding.length, CONTROL_TIMEOUT_MILLIS) < 0) {
        throw new IOException("SET_LINE_CODING failed");
      }
    }

    @Override
    public int write(byte[] src, int timeoutMillis) throws IOException {
      // The whole array goes in one transfer, and the result is the number of bytes sent, or a
      // negative value on failure.
      return openConnection().bulkTransfer(writeEndpoint, src, src.length, timeoutMillis);
    }

    @Override
    public int read(byte[] dest, int timeoutMillis) throws IOException {
      return openConnection().bulkTransfer(readEndpoint, dest, dest.length, timeoutMillis);
    }

    @Override
    public void close() throws IOException {
      // openConnection throws when the port is not open. The field is cleared before the release,
      // so the port counts as closed even if the release or close then fails.
      UsbDeviceConnection open = openConnection();
      connection = null;
      open.releaseInterface(dataInterface);
      open.close();
    }

    private UsbDeviceConnection openConnection() throws IOException {
      if (connection == null) {
        throw new IOException("Port not open");
      }
      return connection;
    }
  }
}
