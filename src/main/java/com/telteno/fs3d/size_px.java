/*
 * Wraps a native width-and-height pair whose fields are px objects. The getters return px wrappers
 * that do not own their native memory, and area and isEmpty are computed on the native side.
 */
package com.telteno.fs3d;

public class size_px {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected size_px(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(size_px obj) {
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

  /**
   * Passes both the pointer and the px object to the native setter; a null value becomes pointer
   * 0.
   */
  public void setWidth(px value) {
    FS3D_WrapperJNI.size_px_width_set(swigCPtr, this, px.getCPtr(value), value);
  }

  public px getWidth() {
    // Yields null when the native getter returns pointer 0.
    long cPtr = FS3D_WrapperJNI.size_px_width_get(swigCPtr, this);
    return (cPtr == 0) ? null : new px(cPtr, false);
  }

  public void setHeight(px value) {
    FS3D_WrapperJNI.size_px_height_set(swigCPtr, this, px.getCPtr(value), value);
  }

  public px getHeight() {
    long cPtr = FS3D_WrapperJNI.size_px_height_get(swigCPtr, this);
    return (cPtr == 0) ? null : new px(cPtr, false);
  }

  public size_px() {
    this(FS3D_WrapperJNI.new_size_px__SWIG_0(), true);
  }

  /**
   * Builds the native pair directly from two ints without creating px wrappers.
   */
  public size_px(int width, int height) {
    this(FS3D_WrapperJNI.new_size_px__SWIG_1(width, height), true);
  }

  public size_px(size_px rhs) {
    this(FS3D_WrapperJNI.new_size_px__SWIG_2(getCPtr(rhs), rhs), true);
  }

  public int area() {
    return FS3D_WrapperJNI.size_px_area(swigCPtr, this);
  }

  public boolean isEmpty() {
    return FS3D_WrapperJNI.size_px_isEmpty(swigCPtr, this);
  }

}
