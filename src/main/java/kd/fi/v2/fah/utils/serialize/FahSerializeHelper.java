/*
 * JSON (de)serialization of the FAH configuration beans (cfgjson, fieldsetting, option variables).
 */
package kd.fi.v2.fah.utils.serialize;

import com.alibaba.fastjson.JSON;

import kd.fi.v2.fah.utils.StringUtils;

public class FahSerializeHelper {

    /** A blank text gives null; malformed JSON throws. */
    public static <T> T fromJsonString(String json, Class<T> type) {
        if (StringUtils.isBlank(json)) {
            return null;
        }
        return JSON.parseObject(json, type);
    }

    public static String toJsonString(Object o) {
        return JSON.toJSONString(o);
    }
}
