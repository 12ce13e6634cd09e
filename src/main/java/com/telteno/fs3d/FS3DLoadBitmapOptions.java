/*
 * Wraps a native bitmap-loading options object whose size, component count and Y-flip fields are
 * read and written through FS3D_WrapperJNI using swigCPtr; UriTaskArgs carries one of these as
 * opts. Construction, getCPtr and delete follow the same ownership rules as
 * FS3DLoadBitmapCallbackArgs.
 */
package com.telteno.fs3d;

public class FS3DLoadBitmapOptions {
  protected transient boolean swigCMemOwn;
  
  private transient long swigCPtr;
  
  protected FS3DLoadBitmapOptions(long paramLong, boolean paramBoolean) {
    this.swigCMemOwn = paramBoolean;
    this.swigCPtr = paramLong;
  }
  
  protected static long getCPtr(FS3DLoadBitmapOptions paramFS3DLoadBitmapOptions) {
    long l;
    if (paramFS3DLoadBitmapOptions == null) {
      l = 0L;
    } else {
      l = paramFS3DLoadBitmapOptions.swigCPtr;
    } 
    return l;
  }
  
  public void delete() {
    synchronized (this) {
      // Throws for an owning instance on the first call while keeping the pointer; only a
      // non-owning instance, or a repeated call, has its pointer zeroed.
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
  
  public void setSize(size_px paramsize_px) {
    // The native setter receives the size's pointer from size_px.getCPtr together with the size
    // object itself.
    FS3D_WrapperJNI.FS3DLoadBitmapOptions_size_set(this.swigCPtr, this, size_px.getCPtr(paramsize_px), paramsize_px);
  }
  
  public size_px getSize() {
    long l = FS3D_WrapperJNI.FS3DLoadBitmapOptions_size_get(this.swigCPtr, this);
    // A 0 pointer yields null; otherwise the returned size_px is built with ownership false, so it
    // does not own the native size it points to.
    return (l == 0L) ? null : new size_px(l, false);
  }
  
  public void setComponents(int paramInt) {
    FS3D_WrapperJNI.FS3DLoadBitmapOptions_components_set(this.swigCPtr, this, paramInt);
  }
  
  public int getComponents() {
    return FS3D_WrapperJNI.FS3DLoadBitmapOptions_components_get(this.swigCPtr, this);
  }
  
  public void setFlipY(boolean paramBoolean) {
    FS3D_WrapperJNI.FS3DLoadBitmapOptions_flipY_set(this.swigCPtr, this, paramBoolean);
  }
  
  public boolean getFlipY() {
    return FS3D_WrapperJNI.FS3DLoadBitmapOptions_flipY_get(this.swigCPtr, this);
  }
  
  public FS3DLoadBitmapOptions() {
    // The new native object is owned by this wrapper, so delete takes the throwing branch for it.
    this(FS3D_WrapperJNI.new_FS3DLoadBitmapOptions__SWIG_0(), true);
  }
  
  public FS3DLoadBitmapOptions(FS3DLoadBitmapOptions paramFS3DLoadBitmapOptions) {
    // Copies the given options natively; a null argument passes pointer 0 to the native copy call.
    this(FS3D_WrapperJNI.new_FS3DLoadBitmapOptions__SWIG_1(getCPtr(paramFS3DLoadBitmapOptions), paramFS3DLoadBitmapOptions), true);
  }
}
