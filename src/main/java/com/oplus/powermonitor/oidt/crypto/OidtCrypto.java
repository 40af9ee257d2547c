/*
 * Encrypts and decrypts byte buffers with AES-GCM using a key read from an app asset. encrypt
 * writes a fresh 12-byte IV ahead of the ciphertext and its 128-bit tag, and decrypt reads back
 * exactly that layout, so both sides must use the same key. The caught I/O and crypto exceptions
 * are printed and turned into a null return, so callers must check for null. The Context parameter
 * of encrypt and decrypt is not read.
 */
package com.oplus.powermonitor.oidt.crypto;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class OidtCrypto {
    /**
     * Shared by encrypt and decrypt, so the IV prefix one writes is the one the other splits off.
     */
    private static final int GCM_IV_LENGTH = 12;

    /* The asset holds a one-byte length followed by the raw AES key bytes. */
    public static SecretKey loadKey(Context context) {
        SecretKeySpec key = null;
        InputStream is = null;
        try {
            is = context.getAssets().open("oidt/oidt_init");
            // The first byte gives the key length, from 0 to 255; a length byte of 16 yields a
            // 128-bit AES key. A zero length makes SecretKeySpec throw IllegalArgumentException,
            // which is caught, so null is returned.
            int len = is.read();
            byte[] keyBytes = new byte[len];
            // The key is built only if this read did not report end of stream; otherwise null is
            // returned.
            if (is.read(keyBytes, 0, len) != -1) {
                key = new SecretKeySpec(keyBytes, "AES");
            }
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return key;
    }

    public static byte[] decrypt(Context context, byte[] buffer, SecretKey key) {
        byte[] encryptBytes = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The buffer starts with the IV that encrypt wrote ahead of the ciphertext.
            GCMParameterSpec gcmP = new GCMParameterSpec(128, buffer, 0, GCM_IV_LENGTH);
            cipher.init(Cipher.DECRYPT_MODE, key, gcmP);
            // Everything after the IV is ciphertext plus the 16-byte tag. For example, a 44-byte
            // buffer is 12 IV bytes, 16 data bytes and 16 tag bytes, and yields 16 plaintext
            // bytes. A tag mismatch raises AEADBadTagException, a BadPaddingException that is
            // caught, so the result is null.
            byte[] plaintextB = cipher.doFinal(buffer, GCM_IV_LENGTH, buffer.length - GCM_IV_LENGTH);
            encryptBytes = plaintextB;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalArgumentException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        return encryptBytes;
    }

    public static byte[] encrypt(Context context, byte[] buffer, SecretKey key) {
        byte[] encrBytes = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A fresh random IV for every buffer, written ahead of the ciphertext.
            byte[] iv = new byte[GCM_IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            GCMParameterSpec gcmP = new GCMParameterSpec(128, iv);
            cipher.init(Cipher.ENCRYPT_MODE, key, gcmP);
            byte[] cipherText = cipher.doFinal(buffer);
            // GCM adds a 16-byte tag, so a 20-byte plaintext gives 36 cipher bytes and a 48-byte
            // result with the IV in front.
            encrBytes = new byte[GCM_IV_LENGTH + cipherText.length];
            System.arraycopy(iv, 0, encrBytes, 0, GCM_IV_LENGTH);
            System.arraycopy(cipherText, 0, encrBytes, GCM_IV_LENGTH, cipherText.length);
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException | IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        return encrBytes;
    }

}
