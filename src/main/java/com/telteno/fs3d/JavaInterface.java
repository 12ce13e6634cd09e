/*
 * Wraps a native object held as a raw pointer and routes each call through FS3D_WrapperJNI,
 * passing the pointer together with this Java object. The public constructor creates the native
 * object, takes ownership of it and connects it back to this Java instance; loadBitmap is the one
 * forwarded operation.
 */
package com.telteno.fs3d;

public class JavaInterface {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected JavaInterface(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Lets other wrappers pass this object to native calls; a null object maps to pointer 0.
   */
  protected static long getCPtr(JavaInterface obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * An owning wrapper only has its flag cleared before an UnsupportedOperationException is thrown,
   * so the pointer stays set; a second call then finds no ownership and zeroes it.
   */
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

  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    FS3D_WrapperJNI.JavaInterface_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    FS3D_WrapperJNI.JavaInterface_change_ownership(this, swigCPtr, true);
  }

  public JavaInterface() {
    this(FS3D_WrapperJNI.new_JavaInterface(), true);
    FS3D_WrapperJNI.JavaInterface_director_connect(this, swigCPtr, true, true);
  }

  public void loadBitmap(String path, FS3DLoadBitmapOptions options, LoadBitmapResult result) {
    // Calls the plain native entry when the runtime class is exactly JavaInterface, and the
    // explicit entry for any subclass.
    if (getClass() == JavaInterface.class) FS3D_WrapperJNI.JavaInterface_loadBitmap(swigCPtr, this, path, FS3DLoadBitmapOptions.getCPtr(options), options, LoadBitmapResult.getCPtr(result), result); else FS3D_WrapperJNI.JavaInterface_loadBitmapSwigExplicitJavaInterface(swigCPtr, this, path, FS3DLoadBitmapOptions.getCPtr(options), options, LoadBitmapResult.getCPtr(result), result);
  }

}
