/*
 * Tests the refreshbizinfo operation of the business voucher (ai_bizvoucher), which finds each
 * voucher row's source row from srcbillentryid and rebuilds the row's assist rows from the
 * standard events of that source. Set up first are a source bill with entry and sub-entry rows, a
 * relation bill named in the voucher template's fxml, two assist types and two standard events.
 * Two vouchers are then refreshed together, one fully resolvable and one not, and their stored
 * rows are checked.
 */
package kd.fi.ai.bizvoucher.opplugin;

import static kd.fi.OpTestSupport.freshDatabase;
import static kd.fi.OpTestSupport.joinedMessages;
import static kd.fi.OpTestSupport.record;
import static kd.fi.OpTestSupport.store;
import static kd.fi.ai.bizvoucher.opplugin.BizVoucherSaveOpTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class BizVoucherRefBusinessInfoOpTest {

    /**
     * Stores an enabled standard event for one bill type; each (assist type, field) pair adds a
     * row naming the bill field that fills that assist type.
     */
    private static DynamicObject standardEvent(String billType, Object... typeAndField) {
        DynamicObject event = record("ai_standardevent", "billtype", Arrays.asList(billType), "enable", "1");
        for (int i = 0; i < typeAndField.length; i += 2) {
            DynamicObject row = event.getDynamicObjectCollection("entryentity").addNew();
            row.set("billno", billType);
            row.set("asstacttypeid", typeAndField[i]);
            row.set("field", typeAndField[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{event});
        return event;
    }

    /**
     * Each id becomes the srcbillentryid of a new row, in order; the voucher is stored at once.
     */
    private static DynamicObject voucher(Object template, Object... srcEntryIds) {
        DynamicObject v = record("ai_bizvoucher", "billno", "BV", "sourcebill", "ai_testsrcbill", "templateid", template, "bookeddate", "2024-05-10");
        for (Object id : srcEntryIds) {
            v.getDynamicObjectCollection("entryentity").addNew().set("srcbillentryid", id);
        }
        SaveServiceHelper.save(new DynamicObject[]{v});
        return v;
    }

    /**
     * Assist rows as sorted "type=value" texts, so comparisons ignore row order.
     */
    private static List<String> assists(DynamicObject entry) {
        return entry.getDynamicObjectCollection("subentryentity").stream()
                .map(r -> r.getString("asstype") + "=" + r.getString("assval")).sorted().collect(Collectors.toList());
    }

    @Test
    void refreshFindsTheSourceRowsAndRebuildsTheAssistRows() throws Exception {
        freshDatabase();
        Object customer = store("bd_customer", "number", "C01").getPkValue();
        DynamicObject bill = record("ai_testsrcbill", "billno", "SO-1");
        bill.getDynamicObjectCollection("entryentity").addNew().set("material", customer);
        // Bill row 2 gets one sub-entry row with no fields set, so a voucher row pointing at it
        // finds no material.
        DynamicObject lot = bill.getDynamicObjectCollection("entryentity").addNew().getDynamicObjectCollection("subentryentity").addNew();
        SaveServiceHelper.save(new DynamicObject[]{bill});
        DynamicObjectCollection billRows = bill.getDynamicObjectCollection("entryentity");
        Object relBill = store("ai_testrelbill", "note", "REL").getPkValue();
        Object template = store("ai_vchtemplate", "number", "T1",
                "fxml", "<VCHTemplate><RelationshipSourceBill>ai_testrelbill</RelationshipSourceBill></VCHTemplate>").getPkValue();
        Object customerType = store("bd_asstacttype", "name", "客户", "datatype", "1", "valuesource", "bd_customer").getPkValue();
        Object textType = store("bd_asstacttype", "name", "备注", "datatype", "3").getPkValue();
        // The source bill fills the customer type from material and the text type from billno; the
        // relation bill fills the text type from note.
        standardEvent("ai_testsrcbill", customerType, "material", textType, "billno");
        standardEvent("ai_testrelbill", textType, "note");

        // keyed's rows point at bill row 1 and at the relation bill; its first row carries an
        // "old" assist row the refresh must replace.
        DynamicObject keyed = voucher(template, billRows.get(0).getPkValue(), relBill);
        DynamicObject first = keyed.getDynamicObjectCollection("entryentity").get(0);
        first.set("srcentrykey", "entryentity");
        first.getDynamicObjectCollection("subentryentity").addNew().set("assval", "old");
        SaveServiceHelper.save(new DynamicObject[]{keyed});
        // broken's rows point at the sub-entry row and at an id, 424242, that no record has.
        DynamicObject broken = voucher(template, lot.getPkValue(), 424242L);

        OperationResult result = run("refreshbizinfo", "ai_bizvoucher", new Object[]{keyed.getPkValue(), broken.getPkValue()}, null);

        assertEquals(Arrays.asList(keyed.getPkValue()), result.getSuccessPkIds());
        assertEquals(broken.getPkValue(), result.getAllErrorOrValidateInfo().get(0).getPkValue());
        assertEquals("刷新业务维度失败。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(keyed.getPkValue(), "ai_bizvoucher");
        assertNotNull(stored.getDate("refreshtime"));
        DynamicObjectCollection rows = stored.getDynamicObjectCollection("entryentity");
        // The old assist row is gone: the customer comes from material and SO-1 from the bill's
        // billno.
        assertEquals(new TreeSet<>(Arrays.asList(customerType + "=" + customer, textType + "=SO-1")), new TreeSet<>(assists(rows.get(0))));
        // The second row resolves to the relation bill named by RelationshipSourceBill in the
        // template's fxml.
        assertEquals("ai_testrelbill/ai_testrelbill", rows.get(1).getString("relentity") + "/" + rows.get(1).getString("srcentrykey"));
        assertEquals(Arrays.asList(textType + "=REL"), assists(rows.get(1)));
        DynamicObject failed = BusinessDataServiceHelper.loadSingle(broken.getPkValue(), "ai_bizvoucher");
        // broken gets no refresh time, yet its resolvable row is stored with srcentrykey
        // subentryentity and rebuilt assists: an empty customer and SO-1 from the bill header.
        assertNull(failed.getDate("refreshtime"));
        DynamicObject subEntryRow = failed.getDynamicObjectCollection("entryentity").get(0);
        assertEquals("subentryentity", subEntryRow.getString("srcentrykey"));
        assertEquals(new TreeSet<>(Arrays.asList(customerType + "=", textType + "=SO-1")), new TreeSet<>(assists(subEntryRow)));
        // a voucher none of whose rows resolves fails when selected alone too
        Object[] lost = {voucher(template, 424242L).getPkValue()};
        assertEquals("刷新业务维度失败。", joinedMessages(run("refreshbizinfo", "ai_bizvoucher", lost, null)));
    }
}
