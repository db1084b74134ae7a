package com.torleno.commonandroid.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC, PKCS5 padding) with a key derived by PBKDF2 from the salt, the package name and the
 * device id, so text encrypted on one device for one app is only readable there. The encrypted
 * form is Base64 of a random IV followed by the cipher text.
 */
public class AESCryptor {

    /** Thrown when a text cannot be decrypted with this key. */
    public static class CryptorException extends Exception {
        public CryptorException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    static final int KEY_ITERATIONS = 1000;
    static final int KEY_BITS = 128;
    static final int IV_LENGTH = 16;

    final SecretKeySpec key;
    final SecureRandom random = new SecureRandom();

    public AESCryptor(byte[] salt, String packageName, String deviceId) {
        try {
            PBEKeySpec spec = new PBEKeySpec(
                (packageName + deviceId).toCharArray(), salt, KEY_ITERATIONS, KEY_BITS);
            byte[] keyBytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(spec).getEncoded();
            key = new SecretKeySpec(keyBytes, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES key derivation", e);
        }
    }

    /**
     * A null text gives null, so storing the result of a null value removes a preference.
     */
    public String encrypt(String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));

            byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES encrypt", e);
        }
    }

    /**
     * Reverses encrypt; text that is not Base64, too short, or made with another key throws.
     */
    public String decrypt(String text) throws CryptorException {
        try {
            byte[] in = Base64.decode(text, Base64.NO_WRAP);
            if (in.length <= IV_LENGTH) {
                throw new CryptorException("encrypted text too short", null);
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key,
                new IvParameterSpec(Arrays.copyOfRange(in, 0, IV_LENGTH)));
            byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new CryptorException("not Base64", e);
        } catch (GeneralSecurityException e) {
            throw new CryptorException("cannot decrypt", e);
        }
    }
}
