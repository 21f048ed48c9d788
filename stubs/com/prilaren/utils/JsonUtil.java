// Stand-in for the utils library's JSON reader, backed by the served fastjson; jackson-core's
// TypeReference carries the generic target type.
package com.prilaren.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;

public final class JsonUtil {
    private JsonUtil() {
    }

    public static <T> T readObject(String json, Class<T> type) throws IOException {
        try {
            return JSON.parseObject(json, type);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public static <T> T readValue(String json, TypeReference<T> type) throws IOException {
        try {
            return JSON.parseObject(json, type.getType());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
