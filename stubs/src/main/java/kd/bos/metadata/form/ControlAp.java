/*
 * Stand-in for the host platform: one control of a form: its key, its caption and its parent's id.
 */
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp<T> {

    private final String key;
    private final LocaleString name;
    private final String parentId;

    public ControlAp(String key, String caption, String parentId) {
        this.key = key;
        this.name = new LocaleString();
        this.name.setLocaleValue_zh_CN(caption);
        this.parentId = parentId;
    }

    public String getKey() {
        return key;
    }

    public LocaleString getName() {
        return name;
    }

    public String getParentId() {
        return parentId;
    }
}
