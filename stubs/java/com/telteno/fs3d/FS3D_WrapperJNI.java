// Stand-in for the JNI half of the FS3D renderer's wrappers (the native renderer is not in the tree). Plain
// Java instead of natives: each "native object" is a Java object kept under a handle, and the field reads,
// writes and copies work on it. Loading a bitmap through the renderer's own loader does nothing.
package com.telteno.fs3d;

import java.util.HashMap;
import java.util.Map;

final class FS3D_WrapperJNI
{
	private static final Map<Long, Object> objects = new HashMap<>();
	private static long nextHandle = 1;

	private static final class Px { int value; }
	private static final class Pt { float value; }
	private static final class SizePx { final long width = handle(new Px()); final long height = handle(new Px()); }
	private static final class Options { final long size = handle(new SizePx()); int components; boolean flipY; }
	private static final class Result { final long size = handle(new SizePx()); byte[] bytes; }
	private static final class Args { }
	private static final class Interface { }

	private FS3D_WrapperJNI()
	{
	}

	private static synchronized long handle(Object object)
	{
		long handle = nextHandle++;
		objects.put(handle, object);
		return handle;
	}

	@SuppressWarnings("unchecked")
	private static synchronized <T> T get(long handle)
	{
		return (T) objects.get(handle);
	}

	// px
	static long new_px__SWIG_0() { return handle(new Px()); }
	static long new_px__SWIG_1(int value) { Px px = new Px(); px.value = value; return handle(px); }
	static long new_px__SWIG_2(long other, px otherWrapper) { return new_px__SWIG_1(other == 0 ? 0 : FS3D_WrapperJNI.<Px>get(other).value); }
	static void px_value_set(long self, px wrapper, int value) { FS3D_WrapperJNI.<Px>get(self).value = value; }
	static int px_value_get(long self, px wrapper) { return FS3D_WrapperJNI.<Px>get(self).value; }

	// pt
	static long new_pt__SWIG_0() { return handle(new Pt()); }
	static long new_pt__SWIG_1(float value) { Pt pt = new Pt(); pt.value = value; return handle(pt); }
	static long new_pt__SWIG_2(long other, pt otherWrapper) { return new_pt__SWIG_1(other == 0 ? 0 : FS3D_WrapperJNI.<Pt>get(other).value); }

	// size_px
	static long new_size_px__SWIG_0() { return handle(new SizePx()); }
	static long new_size_px__SWIG_1(int width, int height)
	{
		SizePx size = new SizePx();
		FS3D_WrapperJNI.<Px>get(size.width).value = width;
		FS3D_WrapperJNI.<Px>get(size.height).value = height;
		return handle(size);
	}
	static long new_size_px__SWIG_2(long other, size_px otherWrapper)
	{
		if (other == 0) {
			return new_size_px__SWIG_0();
		}
		SizePx source = get(other);
		return new_size_px__SWIG_1(FS3D_WrapperJNI.<Px>get(source.width).value, FS3D_WrapperJNI.<Px>get(source.height).value);
	}
	static void size_px_width_set(long self, size_px wrapper, long value, px valueWrapper) { copySize(FS3D_WrapperJNI.<SizePx>get(self).width, value); }
	static long size_px_width_get(long self, size_px wrapper) { return FS3D_WrapperJNI.<SizePx>get(self).width; }
	static void size_px_height_set(long self, size_px wrapper, long value, px valueWrapper) { copySize(FS3D_WrapperJNI.<SizePx>get(self).height, value); }
	static long size_px_height_get(long self, size_px wrapper) { return FS3D_WrapperJNI.<SizePx>get(self).height; }
	static int size_px_area(long self, size_px wrapper)
	{
		SizePx size = get(self);
		return FS3D_WrapperJNI.<Px>get(size.width).value * FS3D_WrapperJNI.<Px>get(size.height).value;
	}
	static boolean size_px_isEmpty(long self, size_px wrapper) { return size_px_area(self, wrapper) <= 0; }

	private static void copySize(long target, long source)
	{
		FS3D_WrapperJNI.<Px>get(target).value = source == 0 ? 0 : FS3D_WrapperJNI.<Px>get(source).value;
	}

	private static void copySizePx(long target, long source)
	{
		SizePx to = get(target);
		SizePx from = source == 0 ? new SizePx() : get(source);
		copySize(to.width, from.width);
		copySize(to.height, from.height);
	}

	// FS3DLoadBitmapOptions
	static long new_FS3DLoadBitmapOptions__SWIG_0() { return handle(new Options()); }
	static long new_FS3DLoadBitmapOptions__SWIG_1(long other, FS3DLoadBitmapOptions otherWrapper)
	{
		long copy = new_FS3DLoadBitmapOptions__SWIG_0();
		if (other != 0) {
			Options from = get(other);
			Options to = get(copy);
			copySizePx(to.size, from.size);
			to.components = from.components;
			to.flipY = from.flipY;
		}
		return copy;
	}
	static void FS3DLoadBitmapOptions_size_set(long self, FS3DLoadBitmapOptions wrapper, long value, size_px valueWrapper) { copySizePx(FS3D_WrapperJNI.<Options>get(self).size, value); }
	static long FS3DLoadBitmapOptions_size_get(long self, FS3DLoadBitmapOptions wrapper) { return FS3D_WrapperJNI.<Options>get(self).size; }
	static void FS3DLoadBitmapOptions_components_set(long self, FS3DLoadBitmapOptions wrapper, int value) { FS3D_WrapperJNI.<Options>get(self).components = value; }
	static int FS3DLoadBitmapOptions_components_get(long self, FS3DLoadBitmapOptions wrapper) { return FS3D_WrapperJNI.<Options>get(self).components; }
	static void FS3DLoadBitmapOptions_flipY_set(long self, FS3DLoadBitmapOptions wrapper, boolean value) { FS3D_WrapperJNI.<Options>get(self).flipY = value; }
	static boolean FS3DLoadBitmapOptions_flipY_get(long self, FS3DLoadBitmapOptions wrapper) { return FS3D_WrapperJNI.<Options>get(self).flipY; }

	// FS3DLoadBitmapCallbackArgs
	static long new_FS3DLoadBitmapCallbackArgs__SWIG_0() { return handle(new Args()); }
	static long new_FS3DLoadBitmapCallbackArgs__SWIG_1(long other, FS3DLoadBitmapCallbackArgs otherWrapper) { return handle(new Args()); }

	// LoadBitmapResult
	static long new_LoadBitmapResult__SWIG_0() { return handle(new Result()); }
	static long new_LoadBitmapResult__SWIG_1(long other, LoadBitmapResult otherWrapper)
	{
		long copy = new_LoadBitmapResult__SWIG_0();
		if (other != 0) {
			Result from = get(other);
			Result to = get(copy);
			copySizePx(to.size, from.size);
			to.bytes = from.bytes == null ? null : from.bytes.clone();
		}
		return copy;
	}
	static void LoadBitmapResult_size_set(long self, LoadBitmapResult wrapper, long value, size_px valueWrapper) { copySizePx(FS3D_WrapperJNI.<Result>get(self).size, value); }
	static long LoadBitmapResult_size_get(long self, LoadBitmapResult wrapper) { return FS3D_WrapperJNI.<Result>get(self).size; }
	static void LoadBitmapResult_setBytes(long self, LoadBitmapResult wrapper, byte[] value) { FS3D_WrapperJNI.<Result>get(self).bytes = value; }

	// JavaInterface
	static long new_JavaInterface() { return handle(new Interface()); }
	static void JavaInterface_director_connect(JavaInterface self, long handle, boolean memoryOwn, boolean weakGlobal) { }
	static void JavaInterface_change_ownership(JavaInterface self, long handle, boolean takeOwnership) { }
	static void JavaInterface_loadBitmap(long self, JavaInterface wrapper, String path, long options, FS3DLoadBitmapOptions optionsWrapper, long result, LoadBitmapResult resultWrapper) { }
	static void JavaInterface_loadBitmapSwigExplicitJavaInterface(long self, JavaInterface wrapper, String path, long options, FS3DLoadBitmapOptions optionsWrapper, long result, LoadBitmapResult resultWrapper) { }
}
