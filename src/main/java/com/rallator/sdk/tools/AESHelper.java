/*
 * Holds two separate encryption schemes. encrypt and decrypt build a new cipher on each call from
 * the MD5 digest of the app key that DesTool resolves, so both sides need the same app_key or
 * meta-config appKey. encryptLocal and decryptLocal use an AES key held in the platform keystore
 * under one fixed alias, created on first use. Their output stores the cipher's IV ahead of the
 * ciphertext. Both local methods catch every error and return an empty string.
 */
package com.rallator.sdk.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 密码加解密：AES/ECB/PKCS5Padding，密钥为appKey的MD5（16字节），密文Base64。
 * 本机保存的密码另用系统密钥库（AndroidKeyStore）中的密钥加密：AES/GCM，IV在前，Base64
 */
public class AESHelper {
    private static final String KEY_STORE = "AndroidKeyStore", LOCAL_KEY = "xdsdk_local";

    public static String encrypt(String text, Context context,
                                 SharedPreferences sharedPreferences) throws Exception {
        Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, context, sharedPreferences);
        // NO_WRAP keeps the Base64 on one line, and decrypt decodes with the same flag.
        return Base64.encodeToString(
                cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)),
                Base64.NO_WRAP);
    }

    public static String decrypt(String text, Context context,
                                 SharedPreferences sharedPreferences) throws Exception {
        Cipher cipher = getCipher(Cipher.DECRYPT_MODE, context, sharedPreferences);
        return new String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)),
                StandardCharsets.UTF_8);
    }

    private static Cipher getCipher(int mode, Context context,
                                    SharedPreferences sharedPreferences) throws Exception {
        // The MD5 digest is 16 bytes, so the key is AES-128.
        byte[] key = MessageDigest.getInstance("MD5").digest(DesTool
                .getAppKey(context, sharedPreferences)
                .getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher;
    }

    /**
     * 加密要保存在本机的密码；失败时返回空串，不保存明文
     */
    public static String encryptLocal(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, getLocalKey());
            // For GCM the keystore cipher generates its own 12-byte IV during init, and
            // decryptLocal relies on that length.
            byte[] iv = cipher.getIV();
            byte[] data = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // Layout is IV then ciphertext with its 16-byte tag. A 5-byte password gives 12 + 5 +
            // 16 = 33 bytes before Base64.
            byte[] out = new byte[iv.length + data.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(data, 0, out, iv.length, data.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 解密本机保存的密码；空的、旧的或无法解密的返回空串
     */
    public static String decryptLocal(String text) {
        try {
            byte[] in = Base64.decode(text, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Takes the first 12 bytes as the IV with a 128-bit tag length. Input shorter than 12
            // bytes throws here and ends in the empty-string return.
            cipher.init(Cipher.DECRYPT_MODE, getLocalKey(), new GCMParameterSpec(128, in, 0, 12));
            // Only the bytes after the IV are decrypted. GCM checks the tag and throws on any
            // altered byte.
            return new String(cipher.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    private static SecretKey getLocalKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        // The platform keystore is loaded with a null parameter.
        keyStore.load(null);
        // The key under the fixed alias is reused once it exists, so passwords saved in earlier
        // runs decrypt with the same key.
        if (keyStore.containsAlias(LOCAL_KEY)) {
            return (SecretKey) keyStore.getKey(LOCAL_KEY, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
        // The key is limited to GCM with no padding, which matches the transformation strings
        // above; another transformation would fail at init.
        generator.init(new KeyGenParameterSpec.Builder(LOCAL_KEY,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }
}
