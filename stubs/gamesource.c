/*
 * Stand-in for the game's native engine library "gamesource" (engine and renderer, not in this
 * repository and not rebuilt here). It holds every native method that the Java code declares;
 * each one prints a line with its name and arguments to stderr and does nothing else.
 */
#include <jni.h>
#include <stdio.h>

static void printString(const char *name, JNIEnv *env, jstring first, jstring second)
{
	const char *a = first ? (*env)->GetStringUTFChars(env, first, NULL) : NULL;
	const char *b = second ? (*env)->GetStringUTFChars(env, second, NULL) : NULL;
	if (second)
		fprintf(stderr, "gamesource: %s(%s, %s)\n", name, a ? a : "null", b);
	else
		fprintf(stderr, "gamesource: %s(%s)\n", name, a ? a : "null");
	fflush(stderr);
	if (a)
		(*env)->ReleaseStringUTFChars(env, first, a);
	if (b)
		(*env)->ReleaseStringUTFChars(env, second, b);
}

static void print(const char *line)
{
	fprintf(stderr, "gamesource: %s\n", line);
	fflush(stderr);
}

/* DemoActivity */
JNIEXPORT void JNICALL Java_com_welberex_nataliebrooks2_DemoActivity_nativePause(JNIEnv *env, jclass cls)
{
	print("nativePause()");
}

JNIEXPORT void JNICALL Java_com_welberex_nataliebrooks2_DemoActivity_nativeResume(JNIEnv *env, jclass cls)
{
	print("nativeResume()");
}

JNIEXPORT void JNICALL Java_com_welberex_nataliebrooks2_DemoActivity_nativeDone(JNIEnv *env, jclass cls)
{
	print("nativeDone()");
}

/* DemoGLSurfaceView */
JNIEXPORT void JNICALL Java_com_welberex_nataliebrooks2_DemoGLSurfaceView_nativeOnKeyEvent(JNIEnv *env,
		jobject view, jint action, jint keyCode, jint unicodeChar)
{
	fprintf(stderr, "gamesource: nativeOnKeyEvent(%d, %d, %d)\n", action, keyCode, unicodeChar);
	fflush(stderr);
}

JNIEXPORT void JNICALL Java_com_welberex_nataliebrooks2_DemoGLSurfaceView_nativeOnTouchEvent(JNIEnv *env,
		jobject view, jint action, jfloat x, jfloat y)
{
	fprintf(stderr, "gamesource: nativeOnTouchEvent(%d, %.1f, %.1f)\n", action, x, y);
	fflush(stderr);
}

/* DemoRenderer */
JNIEXPORT void JNICALL Java_com_welberex_nataliebrooks2_DemoRenderer_nativeInit(JNIEnv *env, jclass cls,
		jstring assetsPath, jstring dataPath)
{
	printString("nativeInit", env, assetsPath, dataPath);
}

JNIEXPORT void JNICALL Java_com_welberex_nataliebrooks2_DemoRenderer_nativeResize(JNIEnv *env, jclass cls,
		jint w, jint h)
{
	fprintf(stderr, "gamesource: nativeResize(%d, %d)\n", w, h);
	fflush(stderr);
}

JNIEXPORT void JNICALL Java_com_welberex_nataliebrooks2_DemoRenderer_nativeRender(JNIEnv *env, jclass cls)
{
	print("nativeRender()");
}

JNIEXPORT void JNICALL Java_com_welberex_nataliebrooks2_DemoRenderer_nativeHardwareRecreated(JNIEnv *env, jclass cls)
{
	print("nativeHardwareRecreated()");
}

JNIEXPORT void JNICALL Java_com_welberex_nataliebrooks2_DemoRenderer_setLocalization(JNIEnv *env, jclass cls,
		jstring lang)
{
	printString("setLocalization", env, lang, NULL);
}

/* AudioSystem */
JNIEXPORT void JNICALL Java_com_welberex_audio_AudioSystem_soundCompleted(JNIEnv *env, jclass cls, jint id)
{
	fprintf(stderr, "gamesource: soundCompleted(%d)\n", id);
	fflush(stderr);
}

/* GameEditBoxListener */
JNIEXPORT void JNICALL Java_com_welberex_common_GameEditBoxListener_Accept(JNIEnv *env, jclass cls, jstring s)
{
	printString("Accept", env, s, NULL);
}

JNIEXPORT void JNICALL Java_com_welberex_common_GameEditBoxListener_Cancel(JNIEnv *env, jclass cls)
{
	print("Cancel()");
}
