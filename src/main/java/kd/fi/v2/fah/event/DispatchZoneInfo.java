/*
 * One zone (分区) of a dispatch scheme's fieldsetting: the bill area it shows, its type ("2" is the
 * condition zone), its index on the page and the condition fields set on it.
 */
package kd.fi.v2.fah.event;

import java.util.ArrayList;
import java.util.List;

public class DispatchZoneInfo {

    /** 单据区域 */
    private String zone;
    /** 分区类型，"2" 为条件分区 */
    private String type;
    /** 分区在页面上的标识 */
    private String index;
    /** 分区的条件字段设置，原样保留 */
    private List<Object> fieldSettings = new ArrayList<>();

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public List<Object> getFieldSettings() {
        return fieldSettings;
    }

    public void setFieldSettings(List<Object> fieldSettings) {
        this.fieldSettings = fieldSettings;
    }
}
