/*
 * Stand-in for the host platform: the command that starts an operation the way a user's click does.
 *
 *   java -jar fi-ai-opplugin.jar <entity> <operation> <records.json> [name=value ...]
 *   java -jar fi-ai-opplugin.jar show <entity>
 *
 * For a save, each record of the JSON array with the id of a stored record is loaded and the given
 * values are set on it; any other record is new. Any other operation runs on the stored records
 * whose ids the array names, as they are stored; their other values are not read. name=value pairs
 * become option variables. It prints every validation message with its record, the records that
 * went through and the plug-ins' message.
 */
package kd.bos.launcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.RecordJson;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class OperateCommand {

    private static final String USAGE = "usage: <entity> <operation> <records.json> [name=value ...] | show <entity>";

    public static void main(String[] args) {
        try {
            if (args.length == 2 && "show".equals(args[0])) {
                show(args[1]);
            } else if (args.length >= 3) {
                operate(args);
            } else {
                throw new IllegalArgumentException(USAGE);
            }
        } catch (KDBizException | IllegalArgumentException | IOException ex) {
            System.err.println("error: " + ex.getMessage());
            System.exit(2);
        }
    }

    private static void show(String entity) {
        EntityMetadataCache.getDataEntityType(entity);
        JSONArray records = new JSONArray();
        for (DynamicObject obj : BusinessDataServiceHelper.load(entity, "", null)) {
            records.add(RecordJson.toJson(obj));
        }
        System.out.println(JSON.toJSONString(records, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue));
    }

    private static void operate(String[] args) throws IOException {
        String entity = args[0];
        String operation = args[1];
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        if (type.getOperationType(operation) == null) {
            throw new IllegalArgumentException("entity " + entity + " has no operation " + operation);
        }
        Object parsed;
        try {
            parsed = JSON.parse(new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8));
        } catch (JSONException ex) {
            throw new IllegalArgumentException("malformed records file " + args[2] + ": " + ex.getMessage());
        }
        if (!(parsed instanceof JSONArray)) {
            throw new IllegalArgumentException(args[2] + " is not a JSON array of records");
        }
        OperateOption option = OperateOption.create();
        for (int i = 3; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq <= 0) {
                throw new IllegalArgumentException("option variable must be name=value: " + args[i]);
            }
            option.setVariableValue(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        boolean save = "save".equals(type.getOperationType(operation));
        List<DynamicObject> records = new ArrayList<>();
        List<Object> pks = new ArrayList<>();
        for (Object item : (JSONArray) parsed) {
            if (!(item instanceof JSONObject)) {
                throw new IllegalArgumentException(args[2] + " holds a record that is not a JSON object: " + item);
            }
            JSONObject values = (JSONObject) item;
            Object id = values.get("id");
            DynamicObject obj = id == null ? null : BusinessDataServiceHelper.loadSingle(id, entity);
            if (!save) {
                if (id == null) {
                    throw new IllegalArgumentException(args[2] + " holds a record without id; " + operation + " selects stored records by id");
                }
                pks.add(id);
                if (obj != null) {
                    records.add(obj);
                }
                continue;
            }
            if (obj == null) {
                obj = BusinessDataServiceHelper.newDynamicObject(entity);
            }
            RecordJson.apply(obj, values);
            records.add(obj);
        }
        DynamicObject[] objects = records.toArray(new DynamicObject[0]);
        OperationResult result = save ? OperationServiceHelper.executeOperate(operation, entity, objects, option)
                : OperationServiceHelper.executeOperate(operation, entity, pks.toArray(), option);
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            OperateInfo operateInfo = (OperateInfo) info;
            String label = operateInfo.getEntity() == null ? String.valueOf(info.getPkValue())
                    : label(operateInfo.getEntity().getDataEntity(), operateInfo.getEntity().getDataEntityIndex());
            System.out.println("error: " + label + ": " + info.getMessage());
        }
        List<String> passed = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            if (result.getSuccessPkIds().contains(objects[i].getPkValue()) && objects[i].getPkValue() != null) {
                passed.add(label(objects[i], i));
            }
        }
        System.out.println("passed: " + (passed.isEmpty() ? "none" : String.join(", ", passed)));
        if (result.getMessage() != null) {
            System.out.println("message: " + result.getMessage());
        }
    }

    /** A record's number and id, or its place in the records file while it has no id. */
    private static String label(DynamicObject obj, int index) {
        Object pk = obj.getPkValue();
        String id = pk == null || "0".equals(String.valueOf(pk)) ? "#" + (index + 1) : "id " + pk;
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            if ("number".equals(property.getName()) && obj.get("number") != null) {
                return obj.getString("number") + " (" + id + ")";
            }
        }
        return id;
    }
}
