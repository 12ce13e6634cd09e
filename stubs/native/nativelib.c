/* Stand-in for the FS3D renderer's native library (libnativelib): only FS3DLog.setLogLevel, which the code calls; there is no renderer to tell. */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_telteno_fs3d_FS3DLog_setLogLevel(JNIEnv *env, jclass cls, jint level) {
    (void) env; (void) cls; (void) level;
}
