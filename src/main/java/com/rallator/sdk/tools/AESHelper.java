package com.rallator.sdk.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 密码加解密：AES/ECB/PKCS5Padding，密钥为appKey的MD5（16字节），密文Base64
 */
public class AESHelper {

    public static String encrypt(String text, Context context,
                                 SharedPreferences sharedPreferences) throws Exception {
        Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, context, sharedPreferences);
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
        byte[] key = MessageDigest.getInstance("MD5").digest(DesTool
                .getAppKey(context, sharedPreferences)
                .getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher;
    }
}
