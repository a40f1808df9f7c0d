/*
 * Builds request signatures and resolves the app key. getSign appends the app key to the body and
 * hashes the result with md5. AESHelper also calls getAppKey to derive its key.
 */
package com.rallator.sdk.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.rallator.sdk.bean.MetaConfig;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DesTool {

    /**
     * 请求签名：MD5(请求体 + appKey)
     */
    public static String getSign(Context context, String body,
                                 SharedPreferences sharedPreferences) {
        return md5(body + getAppKey(context, sharedPreferences));
    }

    /**
     * appKey：优先取存储的app_key，否则取渠道配置appKey
     */
    static String getAppKey(Context context, SharedPreferences sharedPreferences) {
        // A stored app_key wins even when empty; only a missing key falls back to the meta config.
        String appKey = sharedPreferences.getString("app_key", null);
        if (appKey == null) {
            appKey = MetaConfig.instance(context).getString("appKey");
        }
        return appKey;
    }

    /**
     * UTF-8字节的MD5，小写十六进制
     */
    public static String md5(String string) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(
                    string.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff stops negative bytes from sign-extending, so each byte gives
                // exactly two hex digits; -1 becomes ff.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
