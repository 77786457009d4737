/*
 * The zones of a dispatch scheme (fah_evt_dispatch_scheme.fieldsetting), read from and written
 * back to the JSON array the page keeps there.
 */
package kd.fi.v2.fah.event;

import java.util.ArrayList;
import java.util.Objects;

public class DispatchZoneFieldSettingInfo extends ArrayList<DispatchZoneInfo> {

    private static final long serialVersionUID = 1L;

    /** Removes every zone with this index; true when one was removed. */
    public boolean removeEx(String index) {
        return removeIf(zone -> zone != null && Objects.equals(zone.getIndex(), index));
    }
}
