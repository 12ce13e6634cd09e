/* Stand-in for the VPN core's native library (libvpncore): SysUtil's chdir, getcwd and getusername, done with libc. */
#include <errno.h>
#include <jni.h>
#include <limits.h>
#include <pwd.h>
#include <stdlib.h>
#include <sys/types.h>
#include <unistd.h>

/* Changes the process's working directory; 0 on success, else the errno value. */
JNIEXPORT jint JNICALL Java_com_telteno_vpn_core_util_SysUtil_chdir(JNIEnv *env, jclass cls, jstring path) {
    (void) cls;
    if (path == NULL) {
        return EFAULT;
    }
    const char *dir = (*env)->GetStringUTFChars(env, path, NULL);
    if (dir == NULL) {
        return ENOMEM;
    }
    int status = chdir(dir) == 0 ? 0 : errno;
    (*env)->ReleaseStringUTFChars(env, path, dir);
    return status;
}

/* The process's working directory, or null when it cannot be read. */
JNIEXPORT jstring JNICALL Java_com_telteno_vpn_core_util_SysUtil_getcwd(JNIEnv *env, jclass cls) {
    (void) cls;
    char dir[PATH_MAX];
    if (getcwd(dir, sizeof dir) == NULL) {
        return NULL;
    }
    return (*env)->NewStringUTF(env, dir);
}

/* The user name of the given uid, or null when the system has none. */
JNIEXPORT jstring JNICALL Java_com_telteno_vpn_core_util_SysUtil_getusername(JNIEnv *env, jclass cls, jint uid) {
    (void) cls;
    struct passwd entry;
    struct passwd *found = NULL;
    long size = sysconf(_SC_GETPW_R_SIZE_MAX);
    if (size <= 0) {
        size = 16384;
    }
    char *buf = malloc((size_t) size);
    if (buf == NULL) {
        return NULL;
    }
    jstring name = NULL;
    if (getpwuid_r((uid_t) uid, &entry, buf, (size_t) size, &found) == 0 && found != NULL) {
        name = (*env)->NewStringUTF(env, found->pw_name);
    }
    free(buf);
    return name;
}
