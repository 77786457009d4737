/*
 * Checks the delete operation of three event master data entities: business classes, business
 * subclasses and event line types. Each test stores one preset record, records referenced from
 * other entities and one unreferenced record, then deletes all of them in a single call. It
 * expects one error per refused pk and checks that the free record is actually gone. messages
 * groups the errors by pk, so the size assertion pins down exactly which pks were refused.
 */
package kd.fi.v2.fah.event.opplugin;

import static kd.fi.OpTestSupport.freshDatabase;
import static kd.fi.OpTestSupport.record;
import static kd.fi.OpTestSupport.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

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

    /**
     * Shared refusal text for records with issystem true, expected from all three entities.
     */
    private static final String PRESET = "系统预置数据不能删除。";

    @BeforeEach
    void freshDb() {
        freshDatabase();
    }

    @Test
    void evtClassDeleteRefusesPresetAndClassesOfRulesOrTypes() {
        // getPkValue is cast to Long because messages keys its map by Long pk values.
        long preset = (Long) store("fah_evt_class", "number", "C1", "issystem", true).getPkValue();
        long ofRule = (Long) store("fah_evt_class", "number", "C2").getPkValue();
        long ofType = (Long) store("fah_evt_class", "number", "C3").getPkValue();
        long free = (Long) store("fah_evt_class", "number", "C4").getPkValue();
        // C2 is referenced from an event rule and C3 from an event type, and both must be refused
        // with the same message.
        store("fah_evt_gen_rule", "number", "R1", "eventclass", ofRule);
        store("fah_evt_type", "number", "T1", "eventclass", ofType);

        Map<Long, String> msg = messages(run("fah_evt_class", preset, ofRule, ofType, free));

        assertEquals(PRESET, msg.get(preset));
        assertEquals("该业务大类被引用，不允许删除。", msg.get(ofRule));
        assertEquals("该业务大类被引用，不允许删除。", msg.get(ofType));
        assertEquals(3, msg.size());
        assertNull(BusinessDataServiceHelper.loadSingle(free, "fah_evt_class"));
    }

    @Test
    void evtTypeDeleteRefusesPresetAndTypesOfRules() {
        long preset = (Long) store("fah_evt_type", "number", "T1", "issystem", true).getPkValue();
        long used = (Long) store("fah_evt_type", "number", "T2").getPkValue();
        long free = (Long) store("fah_evt_type", "number", "T3").getPkValue();
        store("fah_evt_gen_rule", "number", "R1", "eventtype", used);

        Map<Long, String> msg = messages(run("fah_evt_type", preset, used, free));

        assertEquals(PRESET, msg.get(preset));
        assertEquals("该业务小类被引用，不允许删除。", msg.get(used));
        assertEquals(2, msg.size());
        assertNull(BusinessDataServiceHelper.loadSingle(free, "fah_evt_type"));
    }

    @Test
    void lineTypeDeleteRefusesPresetAndLineTypesOfRuleLinesCombinationsAndConditions() {
        long preset = (Long) store("fah_evt_linetype", "number", "L1", "issystem", true).getPkValue();
        long ofRule = (Long) store("fah_evt_linetype", "number", "L2").getPkValue();
        long ofCombination = (Long) store("fah_evt_linetype", "number", "L3").getPkValue();
        long ofCondition = (Long) store("fah_evt_linetype", "number", "L4").getPkValue();
        long free = (Long) store("fah_evt_linetype", "number", "L5").getPkValue();
        DynamicObject rule = record("fah_evt_gen_rule", "number", "R1");
        // The reference to L2 sits on a rule entry line, so the rule is built with record, gets
        // its entry row, and only then is saved with SaveServiceHelper.
        rule.getDynamicObjectCollection("evtrule_line").addNew().set("entry_linetype", ofRule);
        SaveServiceHelper.save(new DynamicObject[] {rule});
        // L3 and L4 are referenced through the multi-valued evtlinetype fields of a dimension
        // combination and of a multi-condition.
        store("fah_biz_dimgrp", "number", "G1", "evtlinetype", Arrays.asList(ofCombination));
        store("fah_mulcondition", "number", "M1", "evtlinetype", Arrays.asList(ofCondition));

        Map<Long, String> msg = messages(run("fah_evt_linetype", preset, ofRule, ofCombination, ofCondition, free));

        assertEquals(PRESET, msg.get(preset));
        for (long used : new long[] {ofRule, ofCombination, ofCondition}) {
            assertEquals("该事件行类型被引用，不允许删除。", msg.get(used));
        }
        // Four pks are refused: the preset one and the three referenced ones. The free one gets no
        // message and is deleted.
        assertEquals(4, msg.size());
        assertNull(BusinessDataServiceHelper.loadSingle(free, "fah_evt_linetype"));
    }

    private static OperationResult run(String entity, Object... pks) {
        return OperationServiceHelper.executeOperate("delete", entity, pks, OperateOption.create());
    }

    /**
     * Merges errors by pk and joins several messages for one pk with "|". An exact-string
     * assertion therefore also proves that the pk got a single message. The TreeMap orders entries
     * by pk.
     */
    private static Map<Long, String> messages(OperationResult r) {
        Map<Long, String> msg = new TreeMap<>();
        for (IOperateInfo info : r.getAllErrorOrValidateInfo()) {
            msg.merge((Long) info.getPkValue(), info.getMessage(), (a, b) -> a + "|" + b);
        }
        return msg;
    }
}
