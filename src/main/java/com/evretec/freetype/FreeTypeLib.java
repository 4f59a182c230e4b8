/*
 * Native bindings that load the library from an absolute file path when present, otherwise from
 * the system library path by name.
 */
package com.evretec.freetype;

import java.io.File;

public class FreeTypeLib {
  static {
    if (new File("/data/cloudpossdk/libFreeTypelib.so").exists())
      System.load("/data/cloudpossdk/libFreeTypelib.so");
    else
      System.loadLibrary("FreeTypelib");
  }

  public native int init(String file_path);

  public native int deinit();

  public native byte[] getCharMonoBitmap(int unicode, int height);
}
