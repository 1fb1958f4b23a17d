/*
 * Stand-in for the game's native engine, libbattleships.so. It draws nothing: it writes one line to
 * Android's log (tag DE_ENGINE) for each call it receives, and keeps the engine's one state that the
 * activity reacts to, running from deAndroidInit until Back (key 4) is released or deShutdown comes.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define ENGINE(name) Java_com_vellaro_androidframework_DEAndroidFrameworkActivity_##name

static jboolean running = JNI_FALSE;

static void say(JNIEnv *env, const char *format, ...)
{
	char line[1024];
	va_list args;
	va_start(args, format);
	vsnprintf(line, sizeof line, format, args);
	va_end(args);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "DE_ENGINE"),
			(*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL ENGINE(deAndroidInit)(JNIEnv *env, jclass c, jobject assets, jint width,
		jint height, jint bpp, jobject activity)
{
	running = JNI_TRUE;
	say(env, "deAndroidInit %d %d %d", width, height, bpp);
}

JNIEXPORT void JNICALL ENGINE(deConfigurationChanged)(JNIEnv *env, jclass c, jint width, jint height)
{
	say(env, "deConfigurationChanged %d %d", width, height);
}

JNIEXPORT jboolean JNICALL ENGINE(deFlip)(JNIEnv *env, jclass c, jobject bitmap)
{
	say(env, "deFlip %s", running ? "running" : "stopped");
	return running;
}

JNIEXPORT void JNICALL ENGINE(deShutdown)(JNIEnv *env, jclass c)
{
	running = JNI_FALSE;
	say(env, "deShutdown");
}

JNIEXPORT void JNICALL ENGINE(deSetActive)(JNIEnv *env, jclass c, jint active)
{
	say(env, "deSetActive %d", active);
}

JNIEXPORT jboolean JNICALL ENGINE(deTouchDown)(JNIEnv *env, jclass c, jint ptrid, jint x, jint y)
{
	say(env, "deTouchDown %d %d %d", ptrid, x, y);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL ENGINE(deTouchUp)(JNIEnv *env, jclass c, jint ptrid, jint x, jint y)
{
	say(env, "deTouchUp %d %d %d", ptrid, x, y);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL ENGINE(deTouchDrag)(JNIEnv *env, jclass c, jint ptrid, jint x, jint y)
{
	say(env, "deTouchDrag %d %d %d", ptrid, x, y);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL ENGINE(deKeyDown)(JNIEnv *env, jclass c, jint keyCode, jint key)
{
	say(env, "deKeyDown %d %d", keyCode, key);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL ENGINE(deKeyUp)(JNIEnv *env, jclass c, jint keyCode, jint key)
{
	if (keyCode == 4)
		running = JNI_FALSE;
	say(env, "deKeyUp %d %d", keyCode, key);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL ENGINE(deTextInputComplete)(JNIEnv *env, jclass c, jstring text, jboolean cancel)
{
	const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
	say(env, "deTextInputComplete '%s' %d", chars, cancel);
	(*env)->ReleaseStringUTFChars(env, text, chars);
}

JNIEXPORT void JNICALL ENGINE(fbLoggedIn)(JNIEnv *env, jclass c, jboolean success, jboolean cancel,
		jstring id, jstring email, jstring token, jlong data)
{
	const char *id_chars = (*env)->GetStringUTFChars(env, id, NULL);
	const char *email_chars = (*env)->GetStringUTFChars(env, email, NULL);
	say(env, "fbLoggedIn %d %d '%s' '%s' %lld", success, cancel, id_chars, email_chars, (long long) data);
	(*env)->ReleaseStringUTFChars(env, id, id_chars);
	(*env)->ReleaseStringUTFChars(env, email, email_chars);
}
