/*
 * CryptoUtil 的本地实现：AES-128-ECB（PKCS#7 填充），密钥为 token 的 UTF-8 字节的 MD5，密文为一行 Base64
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>

/* 当前的 token（自有副本），无则为 NULL */
static char *current = NULL;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* 字符串的 UTF-8 字节 */
static jbyteArray utf8Bytes(JNIEnv *env, jstring str) {
	jclass cls = (*env)->FindClass(env, "java/lang/String");
	jmethodID getBytes = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
	return (*env)->CallObjectMethod(env, str, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
}

/* 由 UTF-8 字节生成字符串 */
static jstring utf8String(JNIEnv *env, const unsigned char *bytes, int len) {
	jclass cls = (*env)->FindClass(env, "java/lang/String");
	jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
	jbyteArray array = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, array, 0, len, (const jbyte *) bytes);
	return (*env)->NewObject(env, cls, init, array, (*env)->NewStringUTF(env, "UTF-8"));
}

/* 以 token 加密（enc 为 1）或解密（enc 为 0），返回 out 的长度，失败返回 -1 */
static int aes(JNIEnv *env, jstring token, const unsigned char *in, int len, unsigned char *out, int enc) {
	unsigned char key[EVP_MAX_MD_SIZE];
	jbyteArray array = utf8Bytes(env, token);
	jbyte *bytes = (*env)->GetByteArrayElements(env, array, NULL);
	EVP_Digest(bytes, (*env)->GetArrayLength(env, array), key, NULL, EVP_md5(), NULL);
	(*env)->ReleaseByteArrayElements(env, array, bytes, JNI_ABORT);

	EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
	int n = 0, last = 0;
	int ok = EVP_CipherInit_ex(ctx, EVP_aes_128_ecb(), NULL, key, NULL, enc)
		&& EVP_CipherUpdate(ctx, out, &n, in, len)
		&& EVP_CipherFinal_ex(ctx, out + n, &last);
	EVP_CIPHER_CTX_free(ctx);
	return ok ? n + last : -1;
}

JNIEXPORT jstring JNICALL Java_com_session_common_utils_CryptoUtil_encrypt(JNIEnv *env, jclass cls, jstring token, jstring content) {
	if (token == NULL || content == NULL) return NULL;
	jbyteArray array = utf8Bytes(env, content);
	int len = (*env)->GetArrayLength(env, array);
	jbyte *in = (*env)->GetByteArrayElements(env, array, NULL);
	unsigned char *out = malloc(len + 16);
	int n = aes(env, token, (unsigned char *) in, len, out, 1);
	(*env)->ReleaseByteArrayElements(env, array, in, JNI_ABORT);

	unsigned char *text = malloc(4 * ((n + 2) / 3) + 1);
	EVP_EncodeBlock(text, out, n);
	jstring result = (*env)->NewStringUTF(env, (char *) text);
	free(out);
	free(text);
	return result;
}

JNIEXPORT jstring JNICALL Java_com_session_common_utils_CryptoUtil_decrypt(JNIEnv *env, jclass cls, jstring token, jstring content) {
	if (token == NULL || content == NULL) return NULL;
	const char *text = (*env)->GetStringUTFChars(env, content, NULL);
	int len = strlen(text);
	unsigned char *in = malloc(len + 3), *out = malloc(len + 32);
	int n = EVP_DecodeBlock(in, (const unsigned char *) text, len);
	/* EVP_DecodeBlock 把填充的 '=' 也解为 0 字节，要去掉 */
	for (int i = len - 1; n > 0 && i >= 0 && text[i] == '='; i--) n--;
	(*env)->ReleaseStringUTFChars(env, content, text);

	int m = n < 0 ? -1 : aes(env, token, in, n, out, 0);
	jstring result = m < 0 ? NULL : utf8String(env, out, m);
	free(in);
	free(out);
	return result;
}

JNIEXPORT void JNICALL Java_com_session_common_utils_CryptoUtil_setToken(JNIEnv *env, jclass cls, jstring token) {
	char *copy = NULL;
	if (token != NULL) {
		const char *chars = (*env)->GetStringUTFChars(env, token, NULL);
		copy = strdup(chars);
		(*env)->ReleaseStringUTFChars(env, token, chars);
	}
	pthread_mutex_lock(&lock);
	free(current);
	current = copy;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL Java_com_session_common_utils_CryptoUtil_getToken(JNIEnv *env, jclass cls) {
	pthread_mutex_lock(&lock);
	jstring token = current == NULL ? NULL : (*env)->NewStringUTF(env, current);
	pthread_mutex_unlock(&lock);
	return token;
}
