/* Stand-in for the native half of the hidden-string routines (libe95edd): only pt.U, which the code calls, and it decodes nothing. */
#include <jni.h>

/* A mixing step of a hidden-string routine: it leaves its arguments as they are. */
JNIEXPORT void JNICALL Java_com_telteno_fs3d_pt_U(JNIEnv *env, jclass cls, jobject buffer, jint red, jint green) {
    (void) env; (void) cls; (void) buffer; (void) red; (void) green;
}
