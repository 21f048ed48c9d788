// Stand-in for the common JSON helper, backed by the served fastjson.
package common.json.util;

import com.alibaba.fastjson.JSON;

import java.util.List;

public final class JsonHelper {
    private JsonHelper() {
    }

    public static <T> List<T> parseList(String json, Class<T> type) {
        return JSON.parseArray(json, type);
    }
}
