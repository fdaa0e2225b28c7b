// Stand-in for the JNI glue that gomobile's bind generates, which no registry here serves: it
// joins core.Core's native methods to the Go package core and calls the Java listener back. The
// build turns it into libgojni.so with go build -buildmode=c-shared.
package main

/*
#include <jni.h>
#include <stdarg.h>
#include <stdlib.h>
#include <string.h>

static JavaVM *vm;

static void initVM(JNIEnv *env) { (*env)->GetJavaVM(env, &vm); }

static jobject newGlobalRef(JNIEnv *env, jobject o) { return (*env)->NewGlobalRef(env, o); }

static void throwException(JNIEnv *env, const char *msg) {
	(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/Exception"), msg);
}

// getString copies a Java string, NULL for null, to be freed by the caller.
static char *getString(JNIEnv *env, jstring s) {
	if (s == NULL) return NULL;
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	char *copy = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return copy;
}

static jsize arrayLength(JNIEnv *env, jbyteArray b) { return b == NULL ? 0 : (*env)->GetArrayLength(env, b); }

static void getBytes(JNIEnv *env, jbyteArray b, jsize n, void *to) { (*env)->GetByteArrayRegion(env, b, 0, n, to); }

// attach gives this thread's JNIEnv, attaching the thread if it is not yet.
static JNIEnv *attach(int *attached) {
	JNIEnv *env;
	*attached = (*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) == JNI_EDETACHED;
	if (*attached) (*vm)->AttachCurrentThread(vm, (void **)&env, NULL);
	(*env)->PushLocalFrame(env, 8);
	return env;
}

// call calls the listener's method, then detaches a thread that attach attached.
static void call(JNIEnv *env, int attached, jobject l, const char *name, const char *sig, ...) {
	va_list args;
	va_start(args, sig);
	(*env)->CallVoidMethodV(env, l, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, l), name, sig), args);
	va_end(args);
	if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
	(*env)->PopLocalFrame(env, NULL);
	if (attached) (*vm)->DetachCurrentThread(vm);
}

static void onConnectionStatusChanged(jobject l, jlong status) {
	int a;
	JNIEnv *env = attach(&a);
	call(env, a, l, "onConnectionStatusChanged", "(J)V", status);
}

static void onMessageReceived(jobject l, const char *text, jlong sender, jlong time) {
	int a;
	JNIEnv *env = attach(&a);
	call(env, a, l, "onMessageReceived", "(Ljava/lang/String;JJ)V", (*env)->NewStringUTF(env, text), sender, time);
}

static void onFileReceived(jobject l, const char *name, const void *data, jsize n, jlong sender, jlong time) {
	int a;
	JNIEnv *env = attach(&a);
	jbyteArray b = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, b, 0, n, data);
	call(env, a, l, "onFileReceived", "(Ljava/lang/String;[BJJ)V", (*env)->NewStringUTF(env, name), b, sender, time);
}

static void onStatusReceived(jobject l, jlong user, jboolean online, jlong lastSeen) {
	int a;
	JNIEnv *env = attach(&a);
	call(env, a, l, "onStatusReceived", "(JZJ)V", user, online, lastSeen);
}
*/
import "C"

import (
	"unsafe"

	"ru.pelvilin.messenger/src/main/go/core"
)

func main() {}

// listener is the Java core.MessageListener, held by a global reference.
type listener struct{ ref C.jobject }

func (l listener) OnConnectionStatusChanged(status int64) {
	C.onConnectionStatusChanged(l.ref, C.jlong(status))
}

func (l listener) OnMessageReceived(text string, senderID, timestamp int64) {
	t := C.CString(text)
	defer C.free(unsafe.Pointer(t))
	C.onMessageReceived(l.ref, t, C.jlong(senderID), C.jlong(timestamp))
}

func (l listener) OnFileReceived(name string, data []byte, senderID, timestamp int64) {
	n, d := C.CString(name), C.CBytes(data)
	defer C.free(unsafe.Pointer(n))
	defer C.free(d)
	C.onFileReceived(l.ref, n, d, C.jsize(len(data)), C.jlong(senderID), C.jlong(timestamp))
}

func (l listener) OnStatusReceived(userID int64, online bool, lastSeen int64) {
	o := C.jboolean(C.JNI_FALSE)
	if online {
		o = C.JNI_TRUE
	}
	C.onStatusReceived(l.ref, C.jlong(userID), o, C.jlong(lastSeen))
}

func goString(env *C.JNIEnv, s C.jstring) string {
	c := C.getString(env, s)
	defer C.free(unsafe.Pointer(c))
	return C.GoString(c)
}

func goBytes(env *C.JNIEnv, b C.jbyteArray) []byte {
	data := make([]byte, C.arrayLength(env, b))
	if len(data) > 0 {
		C.getBytes(env, b, C.jsize(len(data)), unsafe.Pointer(&data[0]))
	}
	return data
}

//export Java_core_Core__1init
func Java_core_Core__1init(env *C.JNIEnv, class C.jclass) {
	C.initVM(env)
}

//export Java_core_Core_startClient
func Java_core_Core_startClient(env *C.JNIEnv, class C.jclass, server, user, token C.jstring, l C.jobject) {
	err := core.StartClient(goString(env, server), goString(env, user), goString(env, token), listener{C.newGlobalRef(env, l)})
	if err != nil {
		msg := C.CString(err.Error())
		defer C.free(unsafe.Pointer(msg))
		C.throwException(env, msg)
	}
}

//export Java_core_Core_sendMessage
func Java_core_Core_sendMessage(env *C.JNIEnv, class C.jclass, text C.jstring, target C.jlong) {
	core.SendMessage(goString(env, text), int64(target))
}

//export Java_core_Core_sendFile
func Java_core_Core_sendFile(env *C.JNIEnv, class C.jclass, name C.jstring, data C.jbyteArray, target C.jlong) {
	core.SendFile(goString(env, name), goBytes(env, data), int64(target))
}

//export Java_core_Core_reconnect
func Java_core_Core_reconnect(env *C.JNIEnv, class C.jclass) {
	core.Reconnect()
}

//export Java_core_Core_stop
func Java_core_Core_stop(env *C.JNIEnv, class C.jclass) {
	core.Stop()
}
