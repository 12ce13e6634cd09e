/*
 * Wraps a native load result whose size is read and written through native accessors and whose
 * contents are handed over as a byte array.
 */
package com.telteno.fs3d;

public class LoadBitmapResult {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected LoadBitmapResult(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(LoadBitmapResult obj) {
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

  public void setSize(size_px value) {
    FS3D_WrapperJNI.LoadBitmapResult_size_set(swigCPtr, this, size_px.getCPtr(value), value);
  }

  /**
   * The returned size_px does not own its native memory, and null stands for a native pointer of
   * 0.
   */
  public size_px getSize() {
    long cPtr = FS3D_WrapperJNI.LoadBitmapResult_size_get(swigCPtr, this);
    return (cPtr == 0) ? null : new size_px(cPtr, false);
  }

  public LoadBitmapResult() {
    this(FS3D_WrapperJNI.new_LoadBitmapResult__SWIG_0(), true);
  }

  public LoadBitmapResult(LoadBitmapResult other) {
    // Copies the native object of other; a null other passes pointer 0 to the native constructor.
    this(FS3D_WrapperJNI.new_LoadBitmapResult__SWIG_1(getCPtr(other), other), true);
  }

  public void setBytes(byte[] value) {
    FS3D_WrapperJNI.LoadBitmapResult_setBytes(swigCPtr, this, value);
  }

}
