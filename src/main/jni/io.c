/* libio: RC4 under the library's key over bytes, strings and files, plain copies, and socketpair(2). */
#include <jni.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>
#include <sys/socket.h>

static const unsigned char KEY[] = "com.tallalix.wpsdk.io";

struct rc4 {
	unsigned char s[256];
	int i, j;
};

static void rc4_init(struct rc4 *c)
{
	int i, j = 0;
	unsigned char t;
	for (i = 0; i < 256; i++)
		c->s[i] = i;
	for (i = 0; i < 256; i++) {
		j = (j + c->s[i] + KEY[i % (sizeof(KEY) - 1)]) & 0xff;
		t = c->s[i];
		c->s[i] = c->s[j];
		c->s[j] = t;
	}
	c->i = c->j = 0;
}

static void rc4_crypt(struct rc4 *c, unsigned char *buf, size_t len)
{
	size_t n;
	unsigned char t;
	for (n = 0; n < len; n++) {
		c->i = (c->i + 1) & 0xff;
		c->j = (c->j + c->s[c->i]) & 0xff;
		t = c->s[c->i];
		c->s[c->i] = c->s[c->j];
		c->s[c->j] = t;
		buf[n] ^= c->s[(c->s[c->i] + c->s[c->j]) & 0xff];
	}
}

/* The first length bytes of data through a fresh cipher; encrypting and decrypting are the same. */
static jbyteArray crypt_bytes(JNIEnv *env, jbyteArray data, jint length)
{
	struct rc4 c;
	jbyteArray result = NULL;
	jbyte *buf = malloc(length > 0 ? length : 1);
	(*env)->GetByteArrayRegion(env, data, 0, length, buf);
	if (!(*env)->ExceptionCheck(env)) {
		rc4_init(&c);
		rc4_crypt(&c, (unsigned char *) buf, length);
		result = (*env)->NewByteArray(env, length);
		(*env)->SetByteArrayRegion(env, result, 0, length, buf);
	}
	free(buf);
	return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_tallalix_wpsdk_io_DataHelper_encryptData___3BI(JNIEnv *env, jclass cls, jbyteArray data, jint length)
{
	return crypt_bytes(env, data, length);
}

JNIEXPORT jbyteArray JNICALL Java_com_tallalix_wpsdk_io_DataHelper_decryptData___3BI(JNIEnv *env, jclass cls, jbyteArray data, jint length)
{
	return crypt_bytes(env, data, length);
}

/* Strings: the cipher over the text's UTF-8 bytes, written as lower-case hex. */
JNIEXPORT jstring JNICALL Java_com_tallalix_wpsdk_io_DataHelper_encryptData__Ljava_lang_String_2(JNIEnv *env, jclass cls, jstring text)
{
	jclass string = (*env)->FindClass(env, "java/lang/String");
	jmethodID getBytes = (*env)->GetMethodID(env, string, "getBytes", "(Ljava/lang/String;)[B");
	jbyteArray bytes = (*env)->CallObjectMethod(env, text, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
	jsize i, length = (*env)->GetArrayLength(env, bytes);
	jbyteArray encrypted = crypt_bytes(env, bytes, length);
	jbyte *buf = (*env)->GetByteArrayElements(env, encrypted, NULL);
	char *hex = malloc(2 * length + 1);
	jstring result;
	for (i = 0; i < length; i++)
		sprintf(hex + 2 * i, "%02x", (unsigned char) buf[i]);
	hex[2 * length] = 0;
	result = (*env)->NewStringUTF(env, hex);
	(*env)->ReleaseByteArrayElements(env, encrypted, buf, JNI_ABORT);
	free(hex);
	return result;
}

static int hex_digit(char c)
{
	if (c >= '0' && c <= '9')
		return c - '0';
	if (c >= 'a' && c <= 'f')
		return c - 'a' + 10;
	if (c >= 'A' && c <= 'F')
		return c - 'A' + 10;
	return -1;
}

/* Text that is not such hex gives null. */
JNIEXPORT jstring JNICALL Java_com_tallalix_wpsdk_io_DataHelper_decryptData__Ljava_lang_String_2(JNIEnv *env, jclass cls, jstring hex)
{
	jsize i, digits = (*env)->GetStringUTFLength(env, hex), length = digits / 2;
	const char *chars = (*env)->GetStringUTFChars(env, hex, NULL);
	unsigned char *buf = malloc(length + 1);
	jstring result = NULL;
	int valid = digits % 2 == 0;
	struct rc4 c;
	for (i = 0; valid && i < length; i++) {
		int high = hex_digit(chars[2 * i]), low = hex_digit(chars[2 * i + 1]);
		valid = high >= 0 && low >= 0;
		if (valid)
			buf[i] = high << 4 | low;
	}
	(*env)->ReleaseStringUTFChars(env, hex, chars);
	if (valid) {
		jclass string = (*env)->FindClass(env, "java/lang/String");
		jmethodID init = (*env)->GetMethodID(env, string, "<init>", "([BLjava/lang/String;)V");
		jbyteArray bytes = (*env)->NewByteArray(env, length);
		rc4_init(&c);
		rc4_crypt(&c, buf, length);
		(*env)->SetByteArrayRegion(env, bytes, 0, length, (jbyte *) buf);
		result = (*env)->NewObject(env, string, init, bytes, (*env)->NewStringUTF(env, "UTF-8"));
	}
	free(buf);
	return result;
}

static int write_all(int fd, const unsigned char *buf, size_t len)
{
	while (len > 0) {
		ssize_t n = write(fd, buf, len);
		if (n < 0)
			return -1;
		buf += n;
		len -= n;
	}
	return 0;
}

/* Copies what is left of in to the file to, through the cipher unless raw. 0 on success, -1 on failure. */
static int copy_fd(JNIEnv *env, int in, jstring to, int raw)
{
	struct rc4 c;
	unsigned char buf[8192];
	ssize_t n = -1;
	const char *path = (*env)->GetStringUTFChars(env, to, NULL);
	int out = in < 0 ? -1 : open(path, O_WRONLY | O_CREAT | O_TRUNC, 0600);
	(*env)->ReleaseStringUTFChars(env, to, path);
	if (out < 0)
		return -1;
	rc4_init(&c);
	while ((n = read(in, buf, sizeof buf)) > 0) {
		if (!raw)
			rc4_crypt(&c, buf, n);
		if (write_all(out, buf, n) < 0) {
			n = -1;
			break;
		}
	}
	close(out);
	return n < 0 ? -1 : 0;
}

static int copy_path(JNIEnv *env, jstring from, jstring to, int raw)
{
	const char *path = (*env)->GetStringUTFChars(env, from, NULL);
	int in = open(path, O_RDONLY), result;
	(*env)->ReleaseStringUTFChars(env, from, path);
	result = copy_fd(env, in, to, raw);
	if (in >= 0)
		close(in);
	return result;
}

JNIEXPORT jint JNICALL Java_com_tallalix_wpsdk_io_FileHelper_decryptFile(JNIEnv *env, jclass cls, jstring from, jstring to)
{
	return copy_path(env, from, to, 0);
}

JNIEXPORT void JNICALL Java_com_tallalix_wpsdk_io_FileHelper_encryptFile(JNIEnv *env, jclass cls, jstring from, jstring to)
{
	copy_path(env, from, to, 0);
}

JNIEXPORT jint JNICALL Java_com_tallalix_wpsdk_io_FileHelper_decryptFd(JNIEnv *env, jclass cls, jint from, jstring to)
{
	return copy_fd(env, from, to, 0);
}

JNIEXPORT void JNICALL Java_com_tallalix_wpsdk_io_FileHelper_encryptFd(JNIEnv *env, jclass cls, jint from, jstring to)
{
	copy_fd(env, from, to, 0);
}

JNIEXPORT jboolean JNICALL Java_com_tallalix_wpsdk_io_FileHelper_rawCopyFile(JNIEnv *env, jclass cls, jstring from, jstring to)
{
	return copy_path(env, from, to, 1) == 0;
}

/* Writes the bytes and syncs them to disk: the count written, or -1. */
JNIEXPORT jint JNICALL Java_com_tallalix_wpsdk_io_FileHelper_syncWrite(JNIEnv *env, jclass cls, jstring path, jbyteArray data)
{
	const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
	int fd = open(chars, O_WRONLY | O_CREAT | O_TRUNC, 0600), result = -1;
	jsize length = (*env)->GetArrayLength(env, data);
	jbyte *buf = (*env)->GetByteArrayElements(env, data, NULL);
	(*env)->ReleaseStringUTFChars(env, path, chars);
	if (fd >= 0) {
		if (write_all(fd, (unsigned char *) buf, length) == 0 && fsync(fd) == 0)
			result = length;
		close(fd);
	}
	(*env)->ReleaseByteArrayElements(env, data, buf, JNI_ABORT);
	return result;
}

/* Sets both FileDescriptors to the ends of a new connected pair. */
JNIEXPORT void JNICALL Java_com_tallalix_wpsdk_io_SocketHelper_socketPair(JNIEnv *env, jclass cls, jint domain, jint type, jint protocol, jobject fd1, jobject fd2)
{
	int fds[2];
	jclass descriptor = (*env)->FindClass(env, "java/io/FileDescriptor");
	jfieldID field = (*env)->GetFieldID(env, descriptor, "descriptor", "I");	/* Android */
	if (field == NULL) {	/* a desktop JVM */
		(*env)->ExceptionClear(env);
		field = (*env)->GetFieldID(env, descriptor, "fd", "I");
	}
	if (socketpair(domain, type, protocol, fds) < 0)
		return;
	(*env)->SetIntField(env, fd1, field, fds[0]);
	(*env)->SetIntField(env, fd2, field, fds[1]);
}
