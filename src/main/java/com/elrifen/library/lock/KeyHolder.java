package com.elrifen.library.lock;

import com.elrifen.library.device2.ByteCodec;

import java.util.Arrays;

/**
 * Process-wide holder for the session, lock and secondary keys used to build lock operation key
 * blocks.
 */
public final class KeyHolder
{
    public static volatile KeyHolder s_instance = null;
    
    /**
     * Double-checked lazy creation. The volatile field makes the instance safe to publish across
     * threads.
     */
    public static KeyHolder getInstance() {
        if (s_instance == null) synchronized (KeyHolder.class) {
            if (s_instance == null) s_instance = new KeyHolder();
        }
        
        return s_instance;
    }
    
    public byte[] sessionKey;
    public byte[] lockKey;
    public byte[] secondaryKey;
    
    /**
     * Drops all three key references. After this, buildKeyBlock returns null until a session key
     * is set again.
     */
    public void clear() {
        this.sessionKey = null;
        this.lockKey = null;
        this.secondaryKey = null;
    }

    /**
     * Stores a copy of the session key.
     * 
     * @param sessionKey session key
     */
    public void setSessionKey(final byte[] sessionKey) {
        // A null or empty argument is ignored, so any earlier session key stays in place.
        if (sessionKey!=null && sessionKey.length!=0) {
            // Copies the key so later changes to the caller's array do not affect the stored key.
            this.sessionKey = new byte[sessionKey.length];
            System.arraycopy(
                    sessionKey, 0, this.sessionKey, 0, sessionKey.length);
            ByteCodec.bytesToHex(this.sessionKey);
        }
    }

    /**
     * Calculate the key for lock operation.
     *
     * @param branch Branch of operation
     * @return null if failure, or not null for success
     */
    public byte[] buildKeyBlock(byte branch)
    {
        if (this.sessionKey == null) return null;

        // A new Java byte array is already all zeros, so unused tail bytes stay 0x00.
        byte[] blockBytes = new byte[16];
        Arrays.fill(blockBytes, (byte) 0x00);
        System.arraycopy(this.sessionKey, 0, blockBytes, 0, this.sessionKey.length);

        // The session key fills the front; the branch decides which key follows it
        switch (branch) {
            // Branch 0xAA always yields null, whatever keys are set.
            case (byte) 0xAA:
                return null;
            case 0x01:
                if (this.lockKey == null)
                    return null;
                System.arraycopy(this.lockKey, 0,
                        blockBytes, this.sessionKey.length, this.lockKey.length);
                break;
            // Branch 0x13 returns only the session key followed by zero padding.
            case 0x13:
                break;
            // Every branch other than 0xAA, 0x01 and 0x13 uses the secondary key.
            default:
                if (this.secondaryKey == null)
                    return null;
                System.arraycopy(this.secondaryKey, 0,
                        blockBytes, this.sessionKey.length, this.secondaryKey.length);
                break;
        }

        return blockBytes;
    }

    /**
     * Stores a copy of the key for lock operation.
     *
     * @param lockKey lock key
     */
    public void setLockKey(final byte[] lockKey) {
        // A null or empty argument leaves the existing lock key unchanged.
        if (lockKey!=null && lockKey.length!=0) {
            this.lockKey = new byte[lockKey.length];
            System.arraycopy(
                    lockKey, 0, this.lockKey, 0, lockKey.length);
            ByteCodec.bytesToHex(this.lockKey);
        }
    }
}
