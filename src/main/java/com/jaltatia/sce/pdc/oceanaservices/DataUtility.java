package com.jaltatia.sce.pdc.oceanaservices;

import com.jaltatia.sce.runtimecommon.ITraceInfo;

import org.json.JSONObject;

/**
 * Keeps sensitive payload values out of the trace.
 */
public final class DataUtility 
{
    /**
     * Replaces every value of the data object, whatever its type.
     */
    public static final String MASK = "******";

    private DataUtility() 
    {
        // Hidden constructor
    }

    /**
     * Returns the payload as text with every value of its top-level data object masked. Text that
     * is not a JSON object is not echoed: only the mask comes back.
     */
    public static String maskSensitiveDataJsonString(String json, ITraceInfo tr) 
    {
        // Any parse failure, including a data entry that is not an object, lands in the catch, so
        // the raw text never reaches the trace.
        try 
        {
            JSONObject payload = new JSONObject(json);
            if (payload.has(OceanaServices.JSON_DATA)) 
            {
                JSONObject data = payload.getJSONObject(OceanaServices.JSON_DATA);
                for (String key : data.keySet()) 
                {
                    // Only the value of an existing key changes, so the key set stays the same
                    // during the loop.
                    data.put(key, MASK);
                }
            }
            return payload.toString();
        } 
        catch (Exception e) 
        {
            tr.writeln(4, "Unable to mask the data for the trace: " + e.getMessage());
            return MASK;
        }
    }
}
