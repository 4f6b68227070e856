/*
 * Stand-in for the game's native engine library: implements every native method the Java layer
 * declares. It does no game work: each call is logged through android.util.Log (tag "Engine") with
 * its name and arguments, so runs and tests can see what the engine was told, and answers nothing.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

typedef struct { char text[4096]; size_t len; } Line;

static void put(Line *line, const char *s) {
  size_t n = strlen(s);
  if (n > sizeof line->text - 1 - line->len) n = sizeof line->text - 1 - line->len;
  memcpy(line->text + line->len, s, n);
  line->len += n;
  line->text[line->len] = '\0';
}

static void put_string(JNIEnv *env, Line *line, jstring s) {
  if (s == NULL) { put(line, "null"); return; }
  const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
  if (utf == NULL) return;
  put(line, utf);
  (*env)->ReleaseStringUTFChars(env, s, utf);
}

static void put_array(JNIEnv *env, Line *line, jobjectArray values) {
  jsize n = values == NULL ? 0 : (*env)->GetArrayLength(env, values);
  put(line, "[");
  for (jsize i = 0; i < n; i++) {
    if (i > 0) put(line, ", ");
    jstring s = (jstring) (*env)->GetObjectArrayElement(env, values, i);
    put_string(env, line, s);
    (*env)->DeleteLocalRef(env, s);
  }
  put(line, "]");
}

static void log_line(JNIEnv *env, Line *line) {
  jclass log = (*env)->FindClass(env, "android/util/Log");
  if (log == NULL) return; /* exception pending -> thrown in Java */
  jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
  if (i == NULL) return;
  (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "Engine"), (*env)->NewStringUTF(env, line->text));
}

/* Logs name(a, b, ...) for string arguments */
static void log_strings(JNIEnv *env, const char *name, int count, jstring *args) {
  Line line = { "", 0 };
  put(&line, name);
  put(&line, "(");
  for (int i = 0; i < count; i++) {
    if (i > 0) put(&line, ", ");
    put_string(env, &line, args[i]);
  }
  put(&line, ")");
  log_line(env, &line);
}

JNIEXPORT void JNICALL Java_com_alradex_amazon_AmazonActivity_cacheJniMetadata(JNIEnv *env, jclass cls) {
  log_strings(env, "AmazonActivity.cacheJniMetadata", 0, NULL);
}

JNIEXPORT void JNICALL Java_com_alradex_amazon_AmazonActivity_verifyPurchaseAsync(
    JNIEnv *env, jclass cls, jstring receiptId, jstring userId, jstring sku, jstring context) {
  jstring args[] = { receiptId, userId, sku, context };
  log_strings(env, "AmazonActivity.verifyPurchaseAsync", 4, args);
}

JNIEXPORT void JNICALL Java_com_alradex_telltale_GoogleActivity_cacheJniMetadata(JNIEnv *env, jclass cls) {
  log_strings(env, "GoogleActivity.cacheJniMetadata", 0, NULL);
}

JNIEXPORT void JNICALL Java_com_alradex_telltale_GoogleActivity_verifyPurchaseAsync(
    JNIEnv *env, jclass cls, jstring sku, jstring vendorVerificationData) {
  jstring args[] = { sku, vendorVerificationData };
  log_strings(env, "GoogleActivity.verifyPurchaseAsync", 2, args);
}

JNIEXPORT void JNICALL Java_com_alradex_telltale_TelltaleActivity_nativeOnPurchaseComplete(
    JNIEnv *env, jclass cls, jstring sku, jboolean success, jstring message) {
  Line line = { "", 0 };
  put(&line, "TelltaleActivity.nativeOnPurchaseComplete(");
  put_string(env, &line, sku);
  put(&line, success ? ", true, " : ", false, ");
  put_string(env, &line, message);
  put(&line, ")");
  log_line(env, &line);
}

JNIEXPORT void JNICALL Java_com_alradex_telltale_TelltaleFirebaseMessagingService_logMessageDeletionEvent(
    JNIEnv *env, jclass cls) {
  log_strings(env, "TelltaleFirebaseMessagingService.logMessageDeletionEvent", 0, NULL);
}

JNIEXPORT void JNICALL Java_com_alradex_telltale_TelltaleFirebaseMessagingService_logMessageOpenedAppEvent(
    JNIEnv *env, jclass cls, jobjectArray values) {
  Line line = { "", 0 };
  put(&line, "TelltaleFirebaseMessagingService.logMessageOpenedAppEvent(");
  put_array(env, &line, values);
  put(&line, ")");
  log_line(env, &line);
}

JNIEXPORT void JNICALL Java_com_alradex_telltale_TelltaleFirebaseMessagingService_logMessageReceptionEvent(
    JNIEnv *env, jclass cls, jobjectArray data, jboolean isAppInForeground) {
  Line line = { "", 0 };
  put(&line, "TelltaleFirebaseMessagingService.logMessageReceptionEvent(");
  put_array(env, &line, data);
  put(&line, isAppInForeground ? ", true)" : ", false)");
  log_line(env, &line);
}
