/*
 * Stands in for the host application server: the two natives that
 * JDBCDataSource declares. Each hands the call to the Java side of the
 * stand-in, com.cytetro.lassopro.LassoHost.
 */
#include <jni.h>

static jclass host(JNIEnv *env)
{
	return (*env)->FindClass(env, "com/cytetro/lassopro/LassoHost");
}

JNIEXPORT void JNICALL Java_com_cytetro_jdbc_JDBCDataSource_registerJDBCModule(
	JNIEnv *env, jobject module, jstring dsName, jstring name, jint flags)
{
	jclass cls = host(env);
	jmethodID m;
	if (cls == NULL) { return; }
	m = (*env)->GetStaticMethodID(env, cls, "registerJDBCModule",
		"(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;I)V");
	if (m != NULL) {
		(*env)->CallStaticVoidMethod(env, cls, m, dsName, module, name, flags);
	}
}

JNIEXPORT jobjectArray JNICALL Java_com_cytetro_jdbc_JDBCDataSource_StoreManExecute(
	JNIEnv *env, jclass module, jstring query)
{
	jclass cls = host(env);
	jmethodID m;
	if (cls == NULL) { return NULL; }
	m = (*env)->GetStaticMethodID(env, cls, "storeManExecute",
		"(Ljava/lang/String;)[[Ljava/lang/String;");
	if (m == NULL) { return NULL; }
	return (jobjectArray)(*env)->CallStaticObjectMethod(env, cls, m, query);
}
