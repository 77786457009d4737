// The tests' shared set-up: a fresh database, records made (and saved) from name/value pairs, and operation messages.
package kd.fi;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class OpTestSupport {

    private OpTestSupport() {
    }

    /** Points the data layer at a new, empty in-memory database. */
    public static void freshDatabase() {
        System.setProperty("kd.db.url", "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
    }

    /** A new, unsaved record of the entity with the given name/value pairs set in order. */
    public static DynamicObject record(String entity, Object... nameValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < nameValues.length; i += 2) {
            obj.set((String) nameValues[i], nameValues[i + 1]);
        }
        return obj;
    }

    /** {@link #record}, saved. */
    public static DynamicObject store(String entity, Object... nameValues) {
        DynamicObject obj = record(entity, nameValues);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** The error and validation messages of the result, in order. */
    public static List<String> messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }

    /** {@link #messages} joined by "|". */
    public static String joinedMessages(OperationResult result) {
        return String.join("|", messages(result));
    }
}
