/* Stand-in for the native library libalfredjni that jni/JNIUtils loads. Every key here is a test value made for
 * this project (none is the maker's). encryptPayload/decryptPayload are a plain reversible transform, not a cipher:
 * encrypt: out[i] = (in[i] ^ key[i % keyLen]) + i (mod 256); decrypt undoes it. The lock stand-in mirrors it. */
#include <jni.h>
#include <string.h>

/* Blowfish key of ByteCodec.encrypt/decrypt (16 test bytes). */
static const unsigned char CRYPTO_KEY[16] = {0xce, 0xaa, 0xf1, 0xa2, 0xbf, 0xeb, 0x8c, 0x1b, 0x49, 0x09, 0x9c, 0xf3, 0x48, 0xca, 0x9f, 0x41};
/* A Curve25519 key pair (X25519, generated locally): PUBLIC = X25519(PRIVATE, 9). */
static const unsigned char NACL_PRIVATE_KEY[32] = {0x18, 0xff, 0x66, 0xa4, 0x5b, 0x61, 0xd0, 0x98, 0x7e, 0x09, 0x24, 0x25, 0x52, 0x5f, 0x21, 0x8c, 0x6b, 0x40, 0x33, 0x8e, 0xb5, 0x58, 0x72, 0xca, 0xee, 0x19, 0x9c, 0x5d, 0x0c, 0xba, 0xbd, 0x4e};
static const unsigned char NACL_PUBLIC_KEY[32] = {0x8a, 0x00, 0x67, 0x2b, 0x5d, 0x50, 0xef, 0xc9, 0xb4, 0x51, 0x1f, 0x72, 0x13, 0xed, 0x87, 0x86, 0x16, 0xc1, 0x2f, 0x07, 0x5e, 0xa7, 0x6a, 0xdd, 0x62, 0x28, 0xc9, 0xba, 0x5a, 0x58, 0x9a, 0x52};
/* No caller reads these two; any stable bytes do. */
static const unsigned char PASSPORT_CONEX[16] = {0x29, 0x84, 0x40, 0xbd, 0x3f, 0xd1, 0x27, 0xde, 0x2e, 0x57, 0x44, 0xf5, 0xae, 0x15, 0x67, 0x8f};
static const unsigned char PRODUCTION_KEY[16] = {0x82, 0xa2, 0x99, 0xa6, 0xbf, 0x88, 0x5a, 0x45, 0xe5, 0xa0, 0x89, 0x74, 0xd9, 0x64, 0xac, 0xeb};
/* Test RSA key of the bridge's SSH login; its public half is stubs/bridge/test_key.pub. */
static const char SSH_KEY[] =
    "-----BEGIN RSA PRIVATE KEY-----\n"
    "MIIEpQIBAAKCAQEAxZa8XxTU3Qm46XH6ZdP2k9O+1UIq6oLHH9IOSkagoyvDmlH0\n"
    "ATwkoKUfL0SbPyimqx7f7fSmFc3G00YPFCr+O9O5gAIPuyQP93BG5yN9AvlXXeOW\n"
    "Pv4DLa7eXAEoPLkpFCtlniXk29ScO2Oz1cKdyEybHUFjspSqY8dZXs+ei6S2n5Dx\n"
    "0nWvSzeYgiaA5RzH59lhQKn70BHkeB4Roc+PGHjhpXjVRvwOvZeuTVGENKzbu3QL\n"
    "fziGxEdQDloDsH+0zgDQZrblfPXF0m45pvuZpIN2ekGmosZaZoNSw9JskjPzbwse\n"
    "8awT8yTYtTkyRk9bdWKWdQ5LS/6EdhfA7e72NQIDAQABAoIBACYuUogtBlUQI+M4\n"
    "WyKCKwu1xxJ+jrxyOPg1Jv3DWBcvxcR0QapbbNh+D+CaaUVzHYHDnZHlzJI6CUma\n"
    "KB/FjwsQhq/ttgx7k3pE/+56NRX2CKPj7oyNmR+iwuUUdCoHvaBgImrE98xi8S2o\n"
    "vn938/VYmEC2+gTwJVzSkLp5dDGXc3tJ4+xue2+eEo+BrJBXbLBm6bW4OIewkCTn\n"
    "/ZPFUETdT2G98jfQJNa2S8U9c9pPluA7YjMTqiYi7flTYSghmeUDbKGDZVpjqHTr\n"
    "NSzbp7vO6gvvHpwizOaajJBi0qAycUd9xNeUMYa8XceqztH6R8gYuajXqkVobOgk\n"
    "Q2WXPqECgYEA73X/km+7ysbjbhuwA7mmdyQ47nx5spgVSUaiQXcdGDzNEmXCACGt\n"
    "PHh9dqAQtA2ZdHpw36PRKdowSQpGnDuUmBF0+YxrEuul3KorWdcfAVqAT/hjjrDO\n"
    "zDp8ifQfbGlo42HHMtGxWBv/ouQPnb4beK29CTbAwbyb8spEL1j5X8sCgYEA0zxh\n"
    "W7M2lIE5wvMSdvvWHNsqMIeqvfsomNGU/bH/MuRz7lFlPx3SNEtYly5HlUq+9mDT\n"
    "QOlazhSuUAbMMqpkMsIZTzumaF0OhOFaxCgkoN77bmoSRvB7qIDwkKLBAlzDmASN\n"
    "QT4JwE8u0nDENqOCxNBehZxlaKD1M2DD+OHiQf8CgYEA1R7YD6SSJq9MyzqpNSeO\n"
    "GIuMf/UY+vKQP182Gb3Bj0jN24nlV+ihHii+wU1EkHtqEFjJDMHn7q/aOaeDoJkG\n"
    "bzFaQp/OzFAeln59hsAHQFUjzgjr0ptZ8jo7jSxQq1RFndnwSDKI/DovEvKXU3VX\n"
    "TdiTXhf1Bniu8y9B8EHn8HECgYEAjR9hy+nHJR/QfzX1uBg3y7+ASDvbDmGllbMv\n"
    "Xu50GIQYD7fBdJFvxhAwd5ArssnlGqVFfbBpQhT+/+gKtC6yElcqoYyweDjzYkNM\n"
    "aJCJKBDQ2ctzuoEfnEvIbFjPqcxfwEgKNvRDf39nQKCl9fr3epXbEFiUR3qBVnnn\n"
    "c3c1ufECgYEA4ce21nFaz1/Tg75tHUKi1jyhpyezo55b8THIIXfmug0Rd3fFn1X5\n"
    "1OBjkLycMlCL/IOIJTWdUur1d9aYSIqAqyYpjdQNjkeRfmGiAruSIf2PQ5O+2+B9\n"
    "7xLdYuBJ/Svz5S2vs8TjaH3wNJ11AfrhOVzYaPMbCedWieCL/da1Sgk=\n"
    "-----END RSA PRIVATE KEY-----\n";

static jbyteArray toArray(JNIEnv *env, const void *bytes, jsize len) {
    jbyteArray out = (*env)->NewByteArray(env, len);
    if (out != NULL) (*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *) bytes);
    return out;
}

static jbyteArray transform(JNIEnv *env, jbyteArray in, jbyteArray key, int encrypt) {
    if (in == NULL) return NULL;
    jsize len = (*env)->GetArrayLength(env, in);
    jsize keyLen = key == NULL ? 0 : (*env)->GetArrayLength(env, key);
    jbyte *data = (*env)->GetByteArrayElements(env, in, NULL);
    jbyte *k = keyLen == 0 ? NULL : (*env)->GetByteArrayElements(env, key, NULL);
    unsigned char buf[len > 0 ? len : 1];
    for (jsize i = 0; i < len; i++) {
        unsigned char b = (unsigned char) data[i];
        unsigned char x = keyLen == 0 ? 0 : (unsigned char) k[i % keyLen];
        buf[i] = encrypt ? (unsigned char) ((b ^ x) + i) : (unsigned char) (((unsigned char) (b - i)) ^ x);
    }
    (*env)->ReleaseByteArrayElements(env, in, data, JNI_ABORT);
    if (k != NULL) (*env)->ReleaseByteArrayElements(env, key, k, JNI_ABORT);
    return toArray(env, buf, len);
}

JNIEXPORT jbyteArray JNICALL Java_com_elrifen_library_jni_JNIUtils_getPassPortConex(JNIEnv *env, jclass cls) {
    return toArray(env, PASSPORT_CONEX, sizeof PASSPORT_CONEX);
}

JNIEXPORT jbyteArray JNICALL Java_com_elrifen_library_jni_JNIUtils_getCryptoKey(JNIEnv *env, jclass cls) {
    return toArray(env, CRYPTO_KEY, sizeof CRYPTO_KEY);
}

JNIEXPORT jbyteArray JNICALL Java_com_elrifen_library_jni_JNIUtils_encryptPayload(JNIEnv *env, jclass cls, jbyteArray in, jbyteArray key) {
    return transform(env, in, key, 1);
}

JNIEXPORT jbyteArray JNICALL Java_com_elrifen_library_jni_JNIUtils_decryptPayload(JNIEnv *env, jclass cls, jbyteArray in, jbyteArray key) {
    return transform(env, in, key, 0);
}

JNIEXPORT jbyteArray JNICALL Java_com_elrifen_library_jni_JNIUtils_getNaclPrivateKey(JNIEnv *env, jclass cls) {
    return toArray(env, NACL_PRIVATE_KEY, sizeof NACL_PRIVATE_KEY);
}

JNIEXPORT jbyteArray JNICALL Java_com_elrifen_library_jni_JNIUtils_getNaclPublicKey(JNIEnv *env, jclass cls) {
    return toArray(env, NACL_PUBLIC_KEY, sizeof NACL_PUBLIC_KEY);
}

JNIEXPORT jbyteArray JNICALL Java_com_elrifen_library_jni_JNIUtils_getSSHKey(JNIEnv *env, jclass cls) {
    return toArray(env, SSH_KEY, (jsize) strlen(SSH_KEY));
}

JNIEXPORT jbyteArray JNICALL Java_com_elrifen_library_jni_JNIUtils_getProductionKey(JNIEnv *env, jclass cls) {
    return toArray(env, PRODUCTION_KEY, sizeof PRODUCTION_KEY);
}
