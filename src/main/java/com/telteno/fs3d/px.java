/*
 * Wraps a native object holding one int, which is read and written through native getters and
 * setters.
 */
package com.telteno.fs3d;

public class px {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  /**
   * cMemoryOwn is false for the wrappers that size_px hands out from its width and height getters.
   */
  protected px(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(px obj) {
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

  public void setValue(int value) {
    FS3D_WrapperJNI.px_value_set(swigCPtr, this, value);
  }

  public int getValue() {
    return FS3D_WrapperJNI.px_value_get(swigCPtr, this);
  }

  public px() {
    this(FS3D_WrapperJNI.new_px__SWIG_0(), true);
  }

  public px(int value) {
    this(FS3D_WrapperJNI.new_px__SWIG_1(value), true);
  }

  public px(px rhs) {
    // Copies the native value of rhs; getCPtr turns a null rhs into pointer 0.
    this(FS3D_WrapperJNI.new_px__SWIG_2(getCPtr(rhs), rhs), true);
  }

}
