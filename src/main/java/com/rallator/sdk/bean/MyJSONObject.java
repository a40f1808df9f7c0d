package com.rallator.sdk.bean;

import org.json.JSONObject;

/**
 * 请求体：签名针对 toString() 的原文
 */
public class MyJSONObject extends JSONObject {
}
