/*
 * Native part of MainActivity: hello(value) gives the string kept in MainActivity.retstr.
 * SpriteView reads two characters of it: the one at index 0, less 46, is the factor that turns
 * frameTable's times (tens of milliseconds) into player milliseconds; the one at index 5, less
 * 91, is the frameTable column that holds each row's stage. The value fills indexes 1 to 4.
 */
#include <jni.h>
#include <stdio.h>

#define SEEK_FACTOR 10
#define STAGE_COLUMN 6

JNIEXPORT jstring JNICALL Java_com_ixmerex_ndk6_MainActivity_hello(JNIEnv *env, jobject self, jstring value)
{
	char out[7];
	const char *text = (*env)->GetStringUTFChars(env, value, NULL);
	snprintf(out, sizeof out, "%c%-4.4s%c", 46 + SEEK_FACTOR, text, 91 + STAGE_COLUMN);
	(*env)->ReleaseStringUTFChars(env, value, text);
	return (*env)->NewStringUTF(env, out);
}
