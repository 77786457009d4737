/*
 * Stand-in for the host platform: a multi-language text, one value per locale; the current
 * locale is zh_CN.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class LocaleString implements ILocaleString {

    private final Map<String, String> texts = new HashMap<>();

    public LocaleString() {
    }

    public LocaleString(String zhCN) {
        setLocaleValue_zh_CN(zhCN);
    }

    public void setLocaleValue_zh_CN(String v) {
        texts.put("zh_CN", v);
    }

    public void setLocaleValue_zh_TW(String v) {
        texts.put("zh_TW", v);
    }

    public void setLocaleValue_en(String v) {
        texts.put("en", v);
    }

    @Override
    public String getLocaleValue() {
        return texts.get("zh_CN");
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
