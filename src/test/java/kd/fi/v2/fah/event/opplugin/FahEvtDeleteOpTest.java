package kd.fi.v2.fah.event.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** 业务大类、业务小类、事件行类型的删除。 */
class FahEvtDeleteOpTest {

    private static final String PRESET = "系统预置数据不能删除。";

    @BeforeEach
    void freshDb() {
        System.setProperty("kd.db.url", "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
    }

    @Test
    void evtClassDeleteRefusesPresetAndClassesOfRulesOrTypes() {
        long preset = save("fah_evt_class", "number", "C1", "issystem", true);
        long ofRule = save("fah_evt_class", "number", "C2");
        long ofType = save("fah_evt_class", "number", "C3");
        long free = save("fah_evt_class", "number", "C4");
        save("fah_evt_gen_rule", "number", "R1", "eventclass", ofRule);
        save("fah_evt_type", "number", "T1", "eventclass", ofType);

        Map<Long, String> msg = messages(run("fah_evt_class", preset, ofRule, ofType, free));

        assertEquals(PRESET, msg.get(preset));
        assertEquals("该业务大类被引用，不允许删除。", msg.get(ofRule));
        assertEquals("该业务大类被引用，不允许删除。", msg.get(ofType));
        assertEquals(3, msg.size());
        assertNull(BusinessDataServiceHelper.loadSingle(free, "fah_evt_class"));
    }

    @Test
    void evtTypeDeleteRefusesPresetAndTypesOfRules() {
        long preset = save("fah_evt_type", "number", "T1", "issystem", true);
        long used = save("fah_evt_type", "number", "T2");
        long free = save("fah_evt_type", "number", "T3");
        save("fah_evt_gen_rule", "number", "R1", "eventtype", used);

        Map<Long, String> msg = messages(run("fah_evt_type", preset, used, free));

        assertEquals(PRESET, msg.get(preset));
        assertEquals("该业务小类被引用，不允许删除。", msg.get(used));
        assertEquals(2, msg.size());
        assertNull(BusinessDataServiceHelper.loadSingle(free, "fah_evt_type"));
    }

    @Test
    void lineTypeDeleteRefusesPresetAndLineTypesOfRuleLinesCombinationsAndConditions() {
        long preset = save("fah_evt_linetype", "number", "L1", "issystem", true);
        long ofRule = save("fah_evt_linetype", "number", "L2");
        long ofCombination = save("fah_evt_linetype", "number", "L3");
        long ofCondition = save("fah_evt_linetype", "number", "L4");
        long free = save("fah_evt_linetype", "number", "L5");
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("fah_evt_gen_rule");
        rule.set("number", "R1");
        rule.getDynamicObjectCollection("evtrule_line").addNew().set("entry_linetype", ofRule);
        SaveServiceHelper.save(new DynamicObject[] {rule});
        save("fah_biz_dimgrp", "number", "G1", "evtlinetype", Arrays.asList(ofCombination));
        save("fah_mulcondition", "number", "M1", "evtlinetype", Arrays.asList(ofCondition));

        Map<Long, String> msg = messages(run("fah_evt_linetype", preset, ofRule, ofCombination, ofCondition, free));

        assertEquals(PRESET, msg.get(preset));
        for (long used : new long[] {ofRule, ofCombination, ofCondition}) {
            assertEquals("该事件行类型被引用，不允许删除。", msg.get(used));
        }
        assertEquals(4, msg.size());
        assertNull(BusinessDataServiceHelper.loadSingle(free, "fah_evt_linetype"));
    }

    private static OperationResult run(String entity, Object... pks) {
        return OperationServiceHelper.executeOperate("delete", entity, pks, OperateOption.create());
    }

    private static Map<Long, String> messages(OperationResult r) {
        Map<Long, String> msg = new TreeMap<>();
        for (IOperateInfo info : r.getAllErrorOrValidateInfo()) {
            msg.merge((Long) info.getPkValue(), info.getMessage(), (a, b) -> a + "|" + b);
        }
        return msg;
    }

    private static long save(String entity, Object... nameValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < nameValues.length; i += 2) {
            obj.set((String) nameValues[i], nameValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return (Long) obj.getPkValue();
    }
}
