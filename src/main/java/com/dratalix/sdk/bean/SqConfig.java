/*
 * Reads the dratalix_config asset once into a JSONObject and serves typed lookups from it.
 * instance() builds one shared object using double-checked locking, so the Context of the first
 * caller decides which assets are read and later Contexts are ignored. The constructor accepts
 * either plain JSON text or Base64-encoded JSON. Each getter returns a default (null, false or 0)
 * and prints the stack trace when the key is missing or cannot be converted.
 */
package com.dratalix.sdk.bean;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily built holder for the JSON settings in the dratalix_config asset. A missing or unparsable
 * file throws IllegalStateException.
 */
public class SqConfig
{
    private static final String SDK_CONFIG_FILENAME = "dratalix_config" ;
    
    /**
     * Volatile is required for the double-checked locking in instance(), so another thread never
     * sees a reference to a half-built object.
     */
    private static volatile SqConfig sqConfig ;
    private JSONObject json = null ;
    private SqConfig(Context context)
    {
        try
        {
            InputStream is = context.getAssets().open(SDK_CONFIG_FILENAME) ;
            byte[] buffer = new byte[1024] ;
            ByteArrayOutputStream sb = new ByteArrayOutputStream() ;

            int len = -1 ;
            // Copies the asset in 1024-byte chunks until read() returns -1 at end of stream.
            while ((len = is.read(buffer)) != -1)
            {
                sb.write(buffer,0,len) ;
            }
            is.close() ;

            String config = sb.toString() ;
            String temp = null ;
            // If Base64 decoding throws, the exception is swallowed and temp stays null, so the
            // raw text is parsed instead.
            try
            {
                byte[] data = Base64.decode(config.getBytes(),Base64.DEFAULT) ;
                temp = new String(data,"UTF8") ;
            }
            catch (Exception e) { }

            // Decoded text is used only if it is wrapped in braces; otherwise the original text
            // goes to the JSON parser unchanged.
            if (temp != null && temp.startsWith("{") && temp.endsWith("}"))
                config = temp ;
            json = new JSONObject(config) ;
        }
        catch (IOException e)
        {
            // Both failures escape as unchecked exceptions from instance(), and sqConfig stays
            // null, so the next instance() call retries.
            throw new IllegalStateException(e) ;
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e) ;
        }
    }

    public static SqConfig instance(Context context)
    {
        if (sqConfig == null)
        {
            synchronized (SqConfig.class)
            {
                if (sqConfig == null)
                    sqConfig = new SqConfig(context) ;
            }
        }

        return sqConfig ;
    }

    public String getString(String key)
    {
        String result = null ;
        try
        {
            // getString returns null for a missing key.
            result = json.getString(key) ;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return result ;
    }

    public boolean getBoolean(String key)
    {
        boolean result = false ;
        try
        {
            result = json.getBoolean(key) ;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return result ;
    }

    public int getInt(String key)
    {
        int result = 0 ;
        try
        {
            result = json.getInt(key) ;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return result ;
    }

    public double getDouble(String key)
    {
        double result = 0 ;
        try
        {
            result = json.getDouble(key) ;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return result ;
    }

    public long getLong(String key)
    {
        long result = 0 ;
        try
        {
            result = json.getLong(key) ;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return result ;
    }
}
