/*
 * Loads a JSON configuration packaged inside the app's own APK and exposes it as a lazily built,
 * process-wide singleton. The constructor opens the installed APK as a zip archive and takes the
 * first entry whose name starts with META-INF/package_config. It reads that entry fully, tries to
 * Base64-decode it, and then parses either the decoded or the raw text into a JSONObject. The
 * typed getters read from that object and return a default value when a key is missing or has the
 * wrong type.
 */
package com.rallator.sdk.bean;

import android.content.Context;
import android.util.Base64;

import com.rallator.sdk.tools.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 读取 APK 中 META-INF/package_config 的配置信息（可为 Base64 编码的 JSON）
 */
public class MetaConfig {
	/**
	 * Volatile so that double-checked locking in instance publishes a fully constructed object;
	 * only the first caller's Context is ever used.
	 */
	private static volatile MetaConfig xdConfig;
	private JSONObject json = null;

	private MetaConfig(Context c) {
		// 读取META-INF中的数据
		String metaPrefix = "META-INF/";
		String config = "package_config";
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(c.getApplicationInfo().sourceDir);
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// This is a prefix match, so an entry such as META-INF/package_config_x also
				// qualifies; the break below means only the first match in zip enumeration order
				// is read.
				if (entry.getName().startsWith(metaPrefix + config)) {
					InputStream is = zipFile.getInputStream(entry);
					byte[] temp = new byte[1024];
					ByteArrayOutputStream sb = new ByteArrayOutputStream();
					int size;
					while ((size = is.read(temp)) != -1) {
						sb.write(temp, 0, size);
					}
					is.close();
					// Decodes the bytes with the platform default charset, not with an explicit
					// UTF-8.
					String result = sb.toString();
					String content = null;
					// A decode failure is swallowed and leaves content null, so the raw text is
					// parsed instead.
					try {
						byte[] rb = Base64.decode(result.getBytes(), Base64.DEFAULT);
						content = new String(rb, "UTF8");
					} catch (Exception e) {
					}
					// Decoded text replaces the raw text only if it is brace-delimited; otherwise
					// the entry is treated as plain JSON.
					if (content != null && content.startsWith("{") && content.endsWith("}")) {
						result = content;
					}
					// If parsing throws, json stays null and no config is available for the life
					// of the singleton.
					json = new JSONObject(result);
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			LogUtils.e(21, "MetaConfig:json格式错误>>>>");
			e.printStackTrace();
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static MetaConfig instance(Context c) {
		if (xdConfig == null) {
			synchronized (MetaConfig.class) {
				if (xdConfig == null) {
					xdConfig = new MetaConfig(c);
				}
			}
		}
		return xdConfig;
	}

	public JSONObject getJson() {
		return json;
	}

	/**
	 * Each typed getter catches JSONException for a missing or mistyped key and returns null,
	 * false or 0 instead.
	 */
	public String getString(String key) {
		String result = null;
		try {
			result = json.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public boolean getBoolean(String key) {
		boolean result = false;
		try {
			result = json.getBoolean(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public int getInt(String key) {
		int result = 0;
		try {
			result = json.getInt(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public double getDouble(String key) {
		double result = 0;
		try {
			result = json.getDouble(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public long getLong(String key) {
		long result = 0;
		try {
			result = json.getLong(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
}
