package com.oplus.powermonitor.oidt.crypto;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class OidtCrypto {

    /* The asset holds a one-byte length followed by the raw AES key bytes. */
    public static SecretKey loadKey(Context context) {
        SecretKeySpec key = null;
        InputStream is = null;
        try {
            is = context.getAssets().open("oidt/oidt_init");
            int len = is.read();
            byte[] keyBytes = new byte[len];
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
            String gcmSeed = context.getSharedPreferences("oidt", Context.MODE_PRIVATE).getString("key", "acmepowermon");
            byte[] gcmSeedBytes = gcmSeed.getBytes("UTF-8");
            GCMParameterSpec gcmP = new GCMParameterSpec(128, gcmSeedBytes);
            cipher.init(Cipher.DECRYPT_MODE, key, gcmP);
            byte[] plaintextB = cipher.doFinal(buffer);
            encryptBytes = plaintextB;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encryptBytes;
    }

    public static byte[] encrypt(Context context, byte[] buffer, SecretKey key) {
        byte[] encrBytes = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            String gcmSeed = context.getSharedPreferences("oidt", Context.MODE_PRIVATE).getString("key", "acmepowermon");
            byte[] gcmSeedBytes = gcmSeed.getBytes("UTF-8");
            GCMParameterSpec gcmP = new GCMParameterSpec(128, gcmSeedBytes);
            cipher.init(Cipher.ENCRYPT_MODE, key, gcmP);
            encrBytes = cipher.doFinal(buffer);
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException | IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encrBytes;
    }

}
