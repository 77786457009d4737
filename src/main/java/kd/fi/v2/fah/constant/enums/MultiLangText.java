/*
 * A display text of an enum constant kept as (default Chinese text, resource id, resource project);
 * loadKDString gives the localized text through ResManager.
 */
package kd.fi.v2.fah.constant.enums;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangText {

    private final String text;
    private final String resId;
    private final String project;

    public MultiLangText(String text, String resId, String project) {
        this.text = text;
        this.resId = resId;
        this.project = project;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, resId, project);
    }

    @Override
    public String toString() {
        return loadKDString();
    }
}
