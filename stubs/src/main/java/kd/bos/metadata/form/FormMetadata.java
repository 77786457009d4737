/*
 * Stand-in for the host platform: the form of an entity: a root control keyed by the entity name, one
 * control per field and entry (its caption, or its name), and the extra controls of the metadata's
 * "form" object, all under the root. A control's id is its key.
 */
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;

public class FormMetadata {

    private final List<ControlAp<?>> items = new ArrayList<>();

    public FormMetadata(MainEntityType type) {
        String root = type.getName();
        items.add(new ControlAp<>(root, root, null));
        for (EntityType entity : type.getAllEntities().values()) {
            for (IDataEntityProperty property : entity.getProperties()) {
                Object caption = property.getDisplayName();
                items.add(new ControlAp<>(property.getName(), caption == null ? property.getName() : caption.toString(), root));
            }
        }
        for (Map.Entry<String, String> control : type.getFormControls().entrySet()) {
            items.add(new ControlAp<>(control.getKey(), control.getValue(), root));
        }
    }

    public ControlAp<?> getItem(String id) {
        return items.stream().filter(c -> c.getKey().equals(id)).findFirst().orElse(null);
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
