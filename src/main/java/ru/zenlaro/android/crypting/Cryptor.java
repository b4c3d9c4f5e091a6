package ru.zenlaro.android.crypting;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based text encryption: AES-128/CBC/PKCS5 with a key derived by PBKDF2 (HMAC-SHA1) from
 * the password and a random salt. The result is Base64 (NO_WRAP) of salt + IV + cipher text, a
 * single line, so it survives the line joining of CardRestoreAsyncTask.
 */
public class Cryptor {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final String KEY_DERIVATION = "PBKDF2WithHmacSHA1";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int ITERATIONS = 10000;
    private static final int KEY_BITS = 128;
    private static final int SALT_BYTES = 16;
    private static final int IV_BYTES = 16;

    private final SecureRandom mRandom = new SecureRandom();

    /**
     * @throws IllegalStateException when the platform lacks the cipher
     */
    public String encrypt(String data, String password) {
        try {
            byte[] salt = new byte[SALT_BYTES];
            byte[] iv = new byte[IV_BYTES];
            mRandom.nextBytes(salt);
            mRandom.nextBytes(iv);

            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, deriveKey(password, salt), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(data.getBytes(UTF_8));

            byte[] result = new byte[SALT_BYTES + IV_BYTES + encrypted.length];
            System.arraycopy(salt, 0, result, 0, SALT_BYTES);
            System.arraycopy(iv, 0, result, SALT_BYTES, IV_BYTES);
            System.arraycopy(encrypted, 0, result, SALT_BYTES + IV_BYTES, encrypted.length);

            return Base64.encodeToString(result, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    /**
     * @throws IllegalArgumentException when the text is not valid Base64 or too short
     * @throws IllegalStateException when the password is wrong or the text was altered
     */
    public String decrypt(String text, String password) {
        byte[] input = Base64.decode(text, Base64.NO_WRAP);
        if (input.length <= SALT_BYTES + IV_BYTES) {
            throw new IllegalArgumentException("Encrypted text too short");
        }

        try {
            byte[] salt = Arrays.copyOfRange(input, 0, SALT_BYTES);
            byte[] iv = Arrays.copyOfRange(input, SALT_BYTES, SALT_BYTES + IV_BYTES);

            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, deriveKey(password, salt), new IvParameterSpec(iv));
            byte[] decrypted = cipher.doFinal(input, SALT_BYTES + IV_BYTES,
                    input.length - SALT_BYTES - IV_BYTES);

            return new String(decrypted, UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Decryption failed", e);
        }
    }

    private static SecretKeySpec deriveKey(String password, byte[] salt) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_BITS);
        try {
            byte[] key = SecretKeyFactory.getInstance(KEY_DERIVATION).generateSecret(spec).getEncoded();
            return new SecretKeySpec(key, "AES");
        } finally {
            spec.clearPassword();
        }
    }
}
