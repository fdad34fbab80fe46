/*
 * Stand-in for the probe's liblaunchpad (the probe, the native host, can't be had here): the JNI
 * side of LaunchPad's native methods, printing on standard output what each one receives.
 */
#include <jni.h>
#include <stdio.h>

static void printString(JNIEnv *env, jstring value)
{
	if (value == NULL) {
		printf("null");
		return;
	}
	const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
	printf("%s", chars);
	(*env)->ReleaseStringUTFChars(env, value, chars);
}

JNIEXPORT void JNICALL Java_com_belritia_launchpad_LaunchPad_processRequest(JNIEnv *env, jobject self,
		jlong callBack, jstring dataView, jobjectArray values)
{
	jsize count = values == NULL ? 0 : (*env)->GetArrayLength(env, values);
	printf("processRequest %lld ", (long long) callBack);
	printString(env, dataView);
	for (jsize i = 0; i < count; i++) {
		jstring value = (jstring) (*env)->GetObjectArrayElement(env, values, i);
		printf(" | ");
		printString(env, value);
		(*env)->DeleteLocalRef(env, value);
	}
	printf("\n");
	fflush(stdout);
}

JNIEXPORT void JNICALL Java_com_belritia_launchpad_LaunchPad_log(JNIEnv *env, jobject self,
		jlong callBack, jint level, jstring module, jstring message)
{
	printf("log %lld %d ", (long long) callBack, (int) level);
	printString(env, module);
	printf(": ");
	printString(env, message);
	printf("\n");
	fflush(stdout);
}

JNIEXPORT void JNICALL Java_com_belritia_launchpad_LaunchPad_debug(JNIEnv *env, jobject self,
		jlong callBack, jstring setting, jstring module, jstring message)
{
	printf("debug %lld ", (long long) callBack);
	printString(env, setting);
	printf(" ");
	printString(env, module);
	printf(": ");
	printString(env, message);
	printf("\n");
	fflush(stdout);
}
