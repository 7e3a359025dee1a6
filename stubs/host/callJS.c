/*
 * Stand-in for the browser's JavaScript bridge: supplies the native mypack.zzz.callJS.
 * It prints the script that the applet asks the page to run and returns it.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jstring JNICALL Java_mypack_zzz_callJS(JNIEnv *env, jclass cls, jstring script)
{
    const char *text = (*env)->GetStringUTFChars(env, script, NULL);
    printf("callJS: %s\n", text);
    fflush(stdout);
    (*env)->ReleaseStringUTFChars(env, script, text);
    return script;
}
