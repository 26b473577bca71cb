/*
 * Stand-in for the native game engine library libegret.so, which is not rebuilt here.
 * It implements only the hand-overs the Java side declares (start, frame, BACK/MENU key,
 * game package ready, stop); each writes one line to stderr saying what it received.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_org_egret_egretframeworknative_GL2JNIView_nativeStart(JNIEnv *env, jclass cls,
		jstring egretRoot, jstring gameId, jstring loaderUrl, jstring updateUrl, jint width, jint height) {
	jstring values[] = { egretRoot, gameId, loaderUrl, updateUrl };
	fprintf(stderr, "egret stand-in: start");
	for (int i = 0; i < 4; i++) {
		const char *value = values[i] ? (*env)->GetStringUTFChars(env, values[i], NULL) : NULL;
		fprintf(stderr, " \"%s\"", value ? value : "");
		if (value) (*env)->ReleaseStringUTFChars(env, values[i], value);
	}
	fprintf(stderr, " %dx%d\n", (int) width, (int) height);
}

JNIEXPORT void JNICALL Java_org_egret_egretframeworknative_GL2JNIView_nativeFrame(JNIEnv *env, jclass cls) {
	fprintf(stderr, "egret stand-in: frame\n");
}

JNIEXPORT void JNICALL Java_org_egret_egretframeworknative_GL2JNIView_nativeKeyDown(JNIEnv *env, jclass cls,
		jint keyCode) {
	fprintf(stderr, "egret stand-in: key down %d\n", (int) keyCode);
}

JNIEXPORT void JNICALL Java_org_egret_egretframeworknative_EgretRuntime_nativeGameZipReady(JNIEnv *env, jclass cls) {
	fprintf(stderr, "egret stand-in: game zip ready\n");
}

JNIEXPORT void JNICALL Java_org_egret_egretframeworknative_EgretRuntime_nativeStop(JNIEnv *env, jclass cls) {
	fprintf(stderr, "egret stand-in: stop\n");
}
