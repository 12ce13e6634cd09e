/*
 * Wraps a native object built from nothing, from one float, or as a copy of another pt, and loads
 * a native library when the class initializes.
 */
package com.telteno.fs3d;

public class pt {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected pt(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(pt obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public void delete() {
    synchronized (this) {
      if (swigCPtr != 0) {
        if (swigCMemOwn) {
          swigCMemOwn = false;
          throw new UnsupportedOperationException("C++ destructor does not have public access");
        }
        swigCPtr = 0;
      }
    }
  }

  public pt() {
    this(FS3D_WrapperJNI.new_pt__SWIG_0(), true);
  }

  public pt(float alpha) {
    this(FS3D_WrapperJNI.new_pt__SWIG_1(alpha), true);
  }

  public pt(pt other) {
    this(FS3D_WrapperJNI.new_pt__SWIG_2(getCPtr(other), other), true);
  }

  public static native void U(Object buffer, int red, int green);

  static {
    // Runs once, at class initialization, before any native method declared here can be called.
    System.loadLibrary("e95edd");
  }
}
