/*
 * Stand-in for the host platform: the operation pipeline. It runs one operation of an entity the way
 * the host does when a user clicks it: the plug-ins registered on the operation in the entity's
 * metadata, the default and added validators, then the operation's own action in one transaction.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.service.operation.validate.BaseDataDeleteValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.Orm;

public class OperationServiceHelper {

    /** How many operations run on this thread, one inside another; the outermost is the request. */
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    /** Runs the operation on the stored records with these pks. */
    public static OperationResult executeOperate(String opKey, String entity, Object[] pks, OperateOption option) {
        OperationResult result = new OperationResult();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        if (type.getOperationType(opKey) == null) {
            return fail(result, noOperation(entity, opKey));
        }
        DynamicObject[] loaded = BusinessDataServiceHelper.load(pks, type);
        Set<String> found = new HashSet<>();
        for (DynamicObject obj : loaded) {
            found.add(String.valueOf(obj.getPkValue()));
        }
        for (Object pk : pks) {
            if (!found.contains(String.valueOf(pk))) {
                result.getAllErrorOrValidateInfo().add(new OperateInfo(null, pk, "数据不存在：" + pk));
                result.setSuccess(false);
            }
        }
        return run(opKey, type, loaded, option, result);
    }

    /** Runs the operation on the given records, as a form hands over the records a user edited. */
    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] objects, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        if (type.getOperationType(opKey) == null) {
            return fail(new OperationResult(), noOperation(entity, opKey));
        }
        return run(opKey, type, objects, option, new OperationResult());
    }

    private static String noOperation(String entity, String opKey) {
        return "实体 " + entity + " 没有操作 " + opKey;
    }

    private static OperationResult fail(OperationResult result, String message) {
        result.setSuccess(false);
        result.setMessage(message);
        return result;
    }

    private static OperationResult run(String opKey, MainEntityType type, DynamicObject[] objects,
                                       OperateOption option, OperationResult result) {
        if (DEPTH.get()[0]++ == 0) {
            ThreadCache.clear();
        }
        try {
            return runPlugins(opKey, type, objects, option, result);
        } finally {
            DEPTH.get()[0]--;
        }
    }

    private static OperationResult runPlugins(String opKey, MainEntityType type, DynamicObject[] objects,
                                              OperateOption option, OperationResult result) {
        OperateOption opOption = option == null ? OperateOption.create() : option;
        String opType = type.getOperationType(opKey);
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        try {
            for (String className : type.getOperationPlugins(opKey)) {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(className).newInstance();
                plugin.initialize(opOption, result);
                plugins.add(plugin);
            }
            PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
            plugins.forEach(p -> p.onPreparePropertys(prepareArgs));

            List<AbstractValidator> validators = new ArrayList<>();
            if ("delete".equals(opType) && type.isBaseData()) {
                validators.add(new BaseDataDeleteValidator());
            }
            AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs(validators);
            plugins.forEach(p -> p.onAddValidators(validatorArgs));

            ExtendedDataEntity[] extended = new ExtendedDataEntity[objects.length];
            for (int i = 0; i < objects.length; i++) {
                extended[i] = new ExtendedDataEntity(objects[i], i);
            }
            Set<Integer> failed = new HashSet<>();
            for (AbstractValidator validator : validators) {
                validator.initialize(extended, opKey, opOption);
                validator.validate();
                for (OperateInfo info : validator.getMessages()) {
                    result.getAllErrorOrValidateInfo().add(info);
                    failed.add(info.getEntity().getDataEntityIndex());
                }
            }
            if (!failed.isEmpty()) {
                result.setSuccess(false);
            }
            List<DynamicObject> passed = new ArrayList<>();
            for (int i = 0; i < objects.length; i++) {
                if (!failed.contains(i)) {
                    passed.add(objects[i]);
                }
            }
            if (passed.isEmpty()) {
                return result;
            }
            DynamicObject[] entities = passed.toArray(new DynamicObject[0]);
            if ("save".equals(opType)) {
                assignIds(type, entities);
            }
            plugins.forEach(p -> p.beforeExecuteOperationTransaction(new BeforeOperationArgs(entities)));
            try (TXHandle tx = TX.required()) {
                try {
                    plugins.forEach(p -> p.beginOperationTransaction(new BeginOperationTransactionArgs(opKey, entities)));
                    act(opType, type, entities);
                    plugins.forEach(p -> p.endOperationTransaction(new EndOperationTransactionArgs(entities)));
                } catch (RuntimeException ex) {
                    tx.markRollback();
                    throw ex;
                }
            }
            plugins.forEach(p -> p.afterExecuteOperationTransaction(new AfterOperationArgs(entities)));
            Arrays.stream(entities).forEach(obj -> result.getSuccessPkIds().add(obj.getPkValue()));
        } catch (ReflectiveOperationException | RuntimeException ex) {
            result.setSuccess(false);
            result.setMessage(ex.getMessage() == null ? ex.toString() : ex.getMessage());
        }
        return result;
    }

    /**
     * New records of a save, and their new entry and sub-entry rows, get their ids before the
     * transaction hooks, as the host gives them, the same way the store's save does.
     */
    private static void assignIds(MainEntityType type, DynamicObject[] entities) {
        if (type.isTextKey()) {
            return;
        }
        for (DynamicObject obj : entities) {
            Orm.assignIds(type, obj);
        }
    }

    /** The operation's own action, by its type in the metadata. */
    private static void act(String opType, MainEntityType type, DynamicObject[] entities) {
        switch (opType) {
            case "save":
                SaveServiceHelper.save(entities);
                break;
            case "delete":
                DeleteServiceHelper.delete(type, Arrays.stream(entities).map(DynamicObject::getPkValue).toArray());
                break;
            case "enable":
            case "disable":
                for (DynamicObject obj : entities) {
                    obj.set("enable", "enable".equals(opType) ? "1" : "0");
                }
                SaveServiceHelper.save(entities);
                break;
            default:
                // donothing: the plug-ins do the work.
                break;
        }
    }
}
