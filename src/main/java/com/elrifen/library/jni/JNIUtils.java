/*
 * Binds byte-array functions implemented in native code. The static block loads the alfredjni
 * library when the class is first initialized, and a failed load throws UnsatisfiedLinkError at
 * that point.
 */
package com.elrifen.library.jni;

public final class JNIUtils {
    static {
        System.loadLibrary("alfredjni");
    }
    public static native byte[] getPassPortConex();
    public static native byte[] getCryptoKey();
    public static native byte[] encryptPayload(byte[] in, byte[] key);
    public static native byte[] decryptPayload(byte[] in, byte[] key);
    public static native byte[] getNaclPrivateKey();
    public static native byte[] getNaclPublicKey();
    public static native byte[] getSSHKey();
    public static native byte[] getProductionKey();
}
