/*
 * Tests the save and delete of business dimension combinations. save writes setup records with
 * SaveServiceHelper and returns their Long pk. numbers lists the sorted numbers of an entity, and
 * column reads one field from every row, so assertions check whole tables after each operation.
 * The save test checks that an event line type can be claimed by only one combination. The delete
 * test checks that preset and referenced combinations are refused, while the rest go together with
 * their dimension entries, groups and group data.
 */
package kd.fi.v2.fah.validate;

import static kd.fi.OpTestSupport.freshDatabase;
import static kd.fi.OpTestSupport.messages;
import static kd.fi.OpTestSupport.record;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** 业务维度组合的保存与删除。 */
class FahBizDimCombineOpTest {

    @BeforeEach
    void freshDb() {
        freshDatabase();
    }

    @Test
    void saveRefusesLineTypesOfOtherCombinations() {
        long sales = save(record("fah_evt_linetype", "number", "L01", "name", "销售"));
        long cost = save(record("fah_evt_linetype", "number", "L02", "name", "成本"));
        // G1 claims L01 first, so later combinations that choose L01 are refused.
        long g1 = save(record("fah_biz_dimgrp", "number", "G1", "evtlinetype", Arrays.asList(sales)));

        // G2 and G4 both include L01 and are refused with the same message. G3 uses only L02 and
        // is saved, even though G4 in the same batch also picks L02.
        OperationResult r = OperationServiceHelper.executeOperate("save", "fah_biz_dimgrp", new DynamicObject[] {
            record("fah_biz_dimgrp", "number", "G2", "evtlinetype", Arrays.asList(sales)),
            record("fah_biz_dimgrp", "number", "G3", "evtlinetype", Arrays.asList(cost)),
            record("fah_biz_dimgrp", "number", "G4", "evtlinetype", Arrays.asList(cost, sales))}, OperateOption.create());

        String used = "事件行类型“销售（L01）”已被其他业务维度组合使用，请重新选择。";
        assertEquals(Arrays.asList(used, used), messages(r));
        // The sorted numbers show only G1 and the newly saved G3.
        assertEquals(Arrays.asList("G1", "G3"), numbers("fah_biz_dimgrp"));

        // 组合自身已选用的事件行类型不算被其他组合使用
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(g1, "fah_biz_dimgrp");
        stored.set("name", "组合一");
        r = OperationServiceHelper.executeOperate("save", "fah_biz_dimgrp", new DynamicObject[] {stored}, OperateOption.create());
        assertTrue(r.getAllErrorOrValidateInfo().isEmpty());
        assertEquals("组合一", BusinessDataServiceHelper.loadSingle(g1, "fah_biz_dimgrp").getString("name"));
    }

    @Test
    void deleteRefusesPresetAndUsedCombinationsAndRemovesTheRestWithTheirData() {
        long preset = save(record("fah_biz_dimgrp", "number", "G1", "issysreserved", true));
        long used = save(record("fah_biz_dimgrp", "number", "G2"));
        long free = save(record("fah_biz_dimgrp", "number", "G3"));
        // R2 references G2 on two lines and R1 on one, and R2 is saved first. The message still
        // lists each rule once, R1 before R2, as number-and-name pairs joined by commas.
        DynamicObject rule = record("fah_evt_gen_rule", "number", "R2", "name", "规则二");
        rule.getDynamicObjectCollection("evtrule_line").addNew().set("bizdim", used);
        rule.getDynamicObjectCollection("evtrule_line").addNew().set("bizdim", used);
        save(rule);
        rule = record("fah_evt_gen_rule", "number", "R1", "name", "规则一");
        rule.getDynamicObjectCollection("evtrule_line").addNew().set("bizdim", used);
        save(rule);
        // Both G2 and G3 get an entry row, a dimension group and group data, so the assertions can
        // show that only G3's rows are removed.
        for (long grp : new long[] {used, free}) {
            save(record("fah_biz_dimgrp_en", "fid", grp, "dimension", "customer"));
            long group = save(record("fah_biz_dimgroup", "number", "GR" + grp, "dimgrpid", grp));
            save(record("fah_biz_dimgroupdata", "group", group, "dimvalue", "V" + grp));
        }

        OperationResult r = OperationServiceHelper.executeOperate("delete", "fah_biz_dimgrp",
            new Object[] {preset, used, free}, OperateOption.create());

        Map<Long, String> msg = new TreeMap<>();
        // Uses put rather than merge, so a second message for the same pk would replace the first.
        r.getAllErrorOrValidateInfo().forEach(i -> msg.put((Long) i.getPkValue(), i.getMessage()));
        assertEquals("该业务维度组合为系统预置，不允许删除。", msg.get(preset));
        assertEquals("事件规则“R1，规则一,R2，规则二”引用了该业务维度组合，不允许删除。", msg.get(used));
        assertEquals(2, msg.size());
        assertEquals(Arrays.asList("G1", "G2"), numbers("fah_biz_dimgrp"));
        assertEquals(Arrays.asList((Object) used), column("fah_biz_dimgrp_en", "fid"));
        assertEquals(Arrays.asList((Object) used), column("fah_biz_dimgroup", "dimgrpid"));
        assertEquals(Arrays.asList((Object) ("V" + used)), column("fah_biz_dimgroupdata", "dimvalue"));
    }

    private static List<String> numbers(String entity) {
        return column(entity, "number").stream().map(String::valueOf).sorted().collect(Collectors.toList());
    }

    /**
     * An empty filter array returns every row of the entity.
     */
    private static List<Object> column(String entity, String field) {
        return QueryServiceHelper.query(entity, field, new QFilter[0]).stream().map(o -> o.get(field))
            .collect(Collectors.toList());
    }

    private static long save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return (Long) obj.getPkValue();
    }
}
