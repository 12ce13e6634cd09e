/*
 * Wraps a native callback-arguments object whose raw pointer is held in swigCPtr, created through
 * FS3D_WrapperJNI either fresh or as a copy of another instance; swigCMemOwn records whether this
 * Java object owns that native memory.
 */
package com.telteno.fs3d;

public class FS3DLoadBitmapCallbackArgs {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected FS3DLoadBitmapCallbackArgs(long paramLong, boolean paramBoolean) {
    this.swigCMemOwn = paramBoolean;
    this.swigCPtr = paramLong;
  }

  /**
   * A null wrapper maps to pointer 0, so the copy constructor passes 0 to native code for a null
   * argument.
   */
  protected static long getCPtr(FS3DLoadBitmapCallbackArgs paramFS3DLoadBitmapCallbackArgs) {
    long l;
    if (paramFS3DLoadBitmapCallbackArgs == null) {
      l = 0L;
    } else {
      l = paramFS3DLoadBitmapCallbackArgs.swigCPtr;
    } 
    return l;
  }

  /**
   * An owning instance with a live pointer throws here and clears swigCMemOwn while leaving
   * swigCPtr set; a second call then finds it non-owning and zeroes the pointer.
   */
  public void delete() {
    synchronized (this) {
      if (this.swigCPtr != 0L) {
        if (this.swigCMemOwn) {
          this.swigCMemOwn = false;
          throw new UnsupportedOperationException("C++ destructor does not have public access");
        } 
        this.swigCPtr = 0L;
      } 
      return;
    } 
  }

  public FS3DLoadBitmapCallbackArgs() {
    this(FS3D_WrapperJNI.new_FS3DLoadBitmapCallbackArgs__SWIG_0(), true);
  }

  public FS3DLoadBitmapCallbackArgs(FS3DLoadBitmapCallbackArgs paramFS3DLoadBitmapCallbackArgs) {
    this(FS3D_WrapperJNI.new_FS3DLoadBitmapCallbackArgs__SWIG_1(getCPtr(paramFS3DLoadBitmapCallbackArgs), paramFS3DLoadBitmapCallbackArgs), true);
  }
}
