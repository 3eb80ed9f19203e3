/* libwpsdk: the package name and external-storage path that Application hands to the native layer. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static char *package_name;
static char *external_storage_path;

static void keep(JNIEnv *env, jstring str, char **to)
{
	const char *chars = (*env)->GetStringUTFChars(env, str, NULL);
	free(*to);
	*to = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, str, chars);
}

JNIEXPORT void JNICALL Java_com_tallalix_wpsdk_util_AppUtils_setPackageName(JNIEnv *env, jclass cls, jstring str)
{
	keep(env, str, &package_name);
}

JNIEXPORT void JNICALL Java_com_tallalix_wpsdk_util_AppUtils_setExternalStoragePath(JNIEnv *env, jclass cls, jstring str)
{
	keep(env, str, &external_storage_path);
}
