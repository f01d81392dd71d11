/*
 * pelvonodebug.c - stand-in for the product's native debug agent.
 *
 * A JVMTI agent, loaded with -agentpath:<path>/libpelvonodebug.so, that implements the native
 * methods of pelvono.lang.callsite.RtDebugger:
 *   - on VMInit it calls RtDebugger.VMInit() (which prints "Debug Agent started");
 *   - getStackVariable reads the JVM local holding a Pelvono variable of a frame;
 *   - suspendThreadPrim / resumeThreadPrim / stopThreadPrim answer the JVMTI error code, which
 *     getLastErrorCode answers again later;
 *   - allInstancesPrim / allReferencesPrim walk the heap with object tags;
 *   - getObjectSize and getStackSize (the frame count) ask JVMTI directly.
 * The natives are bound by their JNI names: HotSpot also searches agent libraries for them.
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o libpelvonodebug.so pelvonodebug.c
 */
#include <stdio.h>
#include <string.h>
#include <jni.h>
#include <jvmti.h>

#define RT_OBJECT "pelvono/lang/object/RtObject"

static jvmtiEnv *jvmti;
static jint last_error;

/* Tag bits used while looking for references to a target. */
#define TAG_TARGET 1 /* the target */
#define TAG_HOLDER 2 /* an RtObject that refers to the target (the answer) */
#define TAG_ARRAY  4 /* an array that holds the target */
#define TAG_CLASS  8 /* the RtObject class */

static void JNICALL vm_init(jvmtiEnv *jv, JNIEnv *env, jthread thread)
{
	jclass c = (*env)->FindClass(env, "pelvono/lang/callsite/RtDebugger");
	if (c == NULL) { /* a JVM without the Pelvono runtime on its class path */
		(*env)->ExceptionClear(env);
		return;
	}
	jmethodID m = (*env)->GetStaticMethodID(env, c, "VMInit", "()V");
	if (m != NULL)
		(*env)->CallStaticVoidMethod(env, c, m);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved)
{
	jvmtiCapabilities caps;
	jvmtiEventCallbacks cbs;

	if ((*vm)->GetEnv(vm, (void **) &jvmti, JVMTI_VERSION_1_2) != JNI_OK) {
		fprintf(stderr, "pelvonodebug: no JVMTI environment\n");
		return JNI_ERR;
	}
	memset(&caps, 0, sizeof caps);
	caps.can_tag_objects = 1;
	caps.can_suspend = 1;
	caps.can_signal_thread = 1;
	caps.can_access_local_variables = 1;
	jvmtiError err = (*jvmti)->AddCapabilities(jvmti, &caps);
	if (err != JVMTI_ERROR_NONE) {
		fprintf(stderr, "pelvonodebug: AddCapabilities failed (%d)\n", err);
		return JNI_ERR;
	}
	memset(&cbs, 0, sizeof cbs);
	cbs.VMInit = vm_init;
	(*jvmti)->SetEventCallbacks(jvmti, &cbs, sizeof cbs);
	(*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_VM_INIT, NULL);
	return JNI_OK;
}

/* Pelvono variable `slot` of a method frame: slot <= args+1 is local slot-1, else local slot
   (as op 35 of PbcTranslate maps it). Anything but an RtObject, or an error, answers null. */
JNIEXPORT jobject JNICALL Java_pelvono_lang_callsite_RtDebugger_getStackVariable(JNIEnv *env,
		jclass cls, jthread thread, jint depth, jint slot, jint args)
{
	jobject value = NULL;
	jint local = slot <= args + 1 ? slot - 1 : slot;

	if ((*jvmti)->GetLocalObject(jvmti, thread, depth, local, &value) != JVMTI_ERROR_NONE)
		return NULL;
	if (value != NULL && !(*env)->IsInstanceOf(env, value, (*env)->FindClass(env, RT_OBJECT)))
		return NULL;
	return value;
}

JNIEXPORT jint JNICALL Java_pelvono_lang_callsite_RtDebugger_suspendThreadPrim(JNIEnv *env,
		jclass cls, jthread thread)
{
	return last_error = (*jvmti)->SuspendThread(jvmti, thread);
}

JNIEXPORT jint JNICALL Java_pelvono_lang_callsite_RtDebugger_resumeThreadPrim(JNIEnv *env,
		jclass cls, jthread thread)
{
	return last_error = (*jvmti)->ResumeThread(jvmti, thread);
}

JNIEXPORT jint JNICALL Java_pelvono_lang_callsite_RtDebugger_stopThreadPrim(JNIEnv *env,
		jclass cls, jthread thread, jobject exception)
{
	return last_error = (*jvmti)->StopThread(jvmti, thread, exception);
}

JNIEXPORT jint JNICALL Java_pelvono_lang_callsite_RtDebugger_getLastErrorCode(JNIEnv *env,
		jclass cls)
{
	return last_error;
}

JNIEXPORT jlong JNICALL Java_pelvono_lang_callsite_RtDebugger_getObjectSize(JNIEnv *env,
		jclass cls, jobject obj)
{
	jlong size = 0;
	(*jvmti)->GetObjectSize(jvmti, obj, &size);
	return size;
}

JNIEXPORT jint JNICALL Java_pelvono_lang_callsite_RtDebugger_getStackSize(JNIEnv *env,
		jclass cls, jthread thread)
{
	jint count = 0;
	(*jvmti)->GetFrameCount(jvmti, thread, &count);
	return count;
}

/* Takes every object tagged with one of tags, clears their tags, and answers an RtObject[] of
   those for which keep(...) is true. */
static jobjectArray take_tagged(JNIEnv *env, jint ntags, const jlong *tags,
		int (*keep)(JNIEnv *, jobject, jlong, void *), void *arg)
{
	jint n = 0, m = 0;
	jobject *objs = NULL;
	jlong *found = NULL;
	jclass rt = (*env)->FindClass(env, RT_OBJECT);

	(*jvmti)->GetObjectsWithTags(jvmti, ntags, tags, &n, &objs, &found);
	(*env)->EnsureLocalCapacity(env, n + 8); /* objs[] are n local references */
	for (jint i = 0; i < n; i++) {
		(*jvmti)->SetTag(jvmti, objs[i], 0);
		if (keep(env, objs[i], found[i], arg))
			objs[m++] = objs[i];
		else
			(*env)->DeleteLocalRef(env, objs[i]);
	}
	jobjectArray out = (*env)->NewObjectArray(env, m, rt, NULL);
	for (jint i = 0; i < m; i++) {
		if (out != NULL)
			(*env)->SetObjectArrayElement(env, out, i, objs[i]);
		(*env)->DeleteLocalRef(env, objs[i]);
	}
	(*jvmti)->Deallocate(jvmti, (unsigned char *) objs);
	(*jvmti)->Deallocate(jvmti, (unsigned char *) found);
	return out;
}

static jint JNICALL tag_all(jlong class_tag, jlong size, jlong *tag_ptr, jint length, void *data)
{
	*tag_ptr = 1;
	return JVMTI_VISIT_OBJECTS;
}

static jfieldID class_field; /* RtObject._classField */

static int same_class_field(JNIEnv *env, jobject obj, jlong tag, void *cf)
{
	jobject c = (*env)->GetObjectField(env, obj, class_field);
	int same = (*env)->IsSameObject(env, c, (jobject) cf);
	(*env)->DeleteLocalRef(env, c);
	return same;
}

/* The RtObjects whose _classField is cf. */
JNIEXPORT jobjectArray JNICALL Java_pelvono_lang_callsite_RtDebugger_allInstancesPrim(JNIEnv *env,
		jclass cls, jobject cf)
{
	jvmtiHeapCallbacks cbs;
	jlong tag = 1;
	jclass rt = (*env)->FindClass(env, RT_OBJECT);

	class_field = (*env)->GetFieldID(env, rt, "_classField", "L" RT_OBJECT ";");
	memset(&cbs, 0, sizeof cbs);
	cbs.heap_iteration_callback = tag_all;
	(*jvmti)->IterateThroughHeap(jvmti, 0, rt, &cbs, NULL);
	return take_tagged(env, 1, &tag, same_class_field, cf);
}

/* Marks, in a reference to the target or to an array holding it, the referrer: an RtObject
   referring to either through a field becomes a holder, an array holding the target an array. */
static jint JNICALL mark_referrer(jvmtiHeapReferenceKind kind, const jvmtiHeapReferenceInfo *info,
		jlong class_tag, jlong referrer_class_tag, jlong size, jlong *tag_ptr,
		jlong *referrer_tag_ptr, jint length, void *arrays_found)
{
	if (referrer_tag_ptr == NULL)
		return JVMTI_VISIT_OBJECTS;
	if (kind == JVMTI_HEAP_REFERENCE_FIELD && referrer_class_tag == TAG_CLASS
			&& (*tag_ptr & (TAG_TARGET | TAG_ARRAY)))
		*referrer_tag_ptr |= TAG_HOLDER;
	if (kind == JVMTI_HEAP_REFERENCE_ARRAY_ELEMENT && (*tag_ptr & TAG_TARGET)
			&& !(*referrer_tag_ptr & TAG_ARRAY)) {
		*referrer_tag_ptr |= TAG_ARRAY;
		*(int *) arrays_found = 1;
	}
	return JVMTI_VISIT_OBJECTS;
}

static int is_holder(JNIEnv *env, jobject obj, jlong tag, void *arg)
{
	return (tag & TAG_HOLDER) != 0;
}

/* The RtObjects that refer to target through a field, or through the array in their _objBody. */
JNIEXPORT jobjectArray JNICALL Java_pelvono_lang_callsite_RtDebugger_allReferencesPrim(JNIEnv *env,
		jclass cls, jobject target)
{
	static const jlong tags[] = { 1, 2, 3, 4, 5, 6, 7 };
	jvmtiHeapCallbacks cbs;
	jclass rt = (*env)->FindClass(env, RT_OBJECT);
	int arrays_found = 0;

	memset(&cbs, 0, sizeof cbs);
	cbs.heap_reference_callback = mark_referrer;
	(*jvmti)->SetTag(jvmti, rt, TAG_CLASS);
	(*jvmti)->SetTag(jvmti, target, TAG_TARGET);
	(*jvmti)->FollowReferences(jvmti, 0, NULL, NULL, &cbs, &arrays_found);
	/* A holder's reference to its body array may come before the array was marked. */
	if (arrays_found)
		(*jvmti)->FollowReferences(jvmti, 0, NULL, NULL, &cbs, &arrays_found);
	(*jvmti)->SetTag(jvmti, rt, 0);
	return take_tagged(env, 7, tags, is_holder, NULL);
}
