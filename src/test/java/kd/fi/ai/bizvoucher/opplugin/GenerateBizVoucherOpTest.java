/*
 * Runs the generate operation on stored ai_genbizvoucher records and checks what it does with
 * them. Records whose voucher is not a stored gl_voucher, or whose biz voucher already has entry
 * rows, are deleted. The rest are grouped by template and sent to the source bill's
 * generatevoucher operation. GenerateVoucherPlugIn hooks that operation: its validator writes each
 * call into CALLS and fails bills numbered bad, and those failures are expected back on the
 * matching generation records.
 */
package kd.fi.ai.bizvoucher.opplugin;

import static kd.fi.OpTestSupport.freshDatabase;
import static kd.fi.OpTestSupport.store;
import static kd.fi.ai.bizvoucher.opplugin.BizVoucherSaveOpTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class GenerateBizVoucherOpTest {

    /**
     * Shared by the plug-in's validator and the test method, so it must be cleared after setup and
     * read only after the run; it is synchronized so adds from any thread land in the one list.
     */
    private static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());

    /** The source bill's generatevoucher: notes each call, and refuses the bills numbered "bad". */
    public static class GenerateVoucherPlugIn extends AbstractOperationServicePlugIn {
        /**
         * Registers a validator that runs once per call of the operation, over all bills of that
         * call held in dataEntities.
         */
        @Override
        public void onAddValidators(AddValidatorsEventArgs e) {
            e.getValidators().add(new AbstractValidator() {
                @Override
                public void validate() {
                    // Builds the options text from three variables of the operation option; the
                    // regex drops a leading numeric key after the opening brace, so {"55":["7"]}
                    // becomes {["7"]} and the text does not depend on that key's value.
                    String options = getOption().getVariableValue("BuildVoucherType") + "," + getOption().getVariableValue("buildBizvoucherFromMidle")
                            + "," + getOption().getVariableValue("tempId").replaceAll("\\{\"?\\d+\"?:", "{");
                    // One entry per call, as bill count and options, for example 2:1,true,{["7"]}
                    // for two bills sent with template 7.
                    CALLS.add(dataEntities.length + ":" + options);
                    for (ExtendedDataEntity bill : dataEntities) {
                        // Only bills numbered bad get an error, and the message carries the
                        // options so the test can tell which template's call refused them.
                        if ("bad".equals(bill.getDataEntity().getString("billno"))) {
                            addErrorMessage(bill, "没有匹配的凭证模板：" + options);
                        }
                    }
                }
            });
        }
    }

    /**
     * Stores a generation record pointing at a voucher, a biz voucher, a template id and a source
     * bill of type ai_testsrcbill, and returns its key.
     */
    private static Object record(Object voucher, Object bizVoucher, Object template, Object bill) {
        return store("ai_genbizvoucher", "voucherid", voucher, "bizvoucherid", bizVoucher, "billtype", "ai_testsrcbill",
                "vchtemplateid", template, "sourcebillid", bill).getPkValue();
    }

    @Test
    void generateDropsStaleRecordsAndReportsTheSourceBillsErrorsOnTheirRecords() throws Exception {
        freshDatabase();
        // The one voucher that exists; records pointing at any other voucher id are stale.
        Object glVoucher = store("gl_voucher", "billno", "记-1", "bookeddate", "2024-05-10").getPkValue();
        Object empty = store("ai_bizvoucher", "billno", "BV1").getPkValue();
        // A biz voucher saved with one entry row, unlike empty, which has none.
        DynamicObject generated = BusinessDataServiceHelper.newDynamicObject("ai_bizvoucher");
        generated.getDynamicObjectCollection("entryentity").addNew();
        Object withEntry = SaveServiceHelper.save(new DynamicObject[]{generated})[0].getPkValue();
        Object good = store("ai_testsrcbill", "billno", "ok").getPkValue();
        Object bad = store("ai_testsrcbill", "billno", "bad").getPkValue();
        Object other = store("ai_testsrcbill", "billno", "ok").getPkValue();
        // Points at voucher 424242, which is never stored, so generate should delete it.
        Object gone = record(424242L, empty, 7L, good);
        // Its biz voucher already has an entry row, so generate should delete this one too.
        Object done = record(glVoucher, withEntry, 7L, good);
        // The four live records split over template 7 (good and bad bills) and template 8 (other
        // and bad bills), which yields two calls of two bills each.
        Object okRecord = record(glVoucher, empty, 7L, good);
        Object badRecord = record(glVoucher, empty, 7L, bad);
        Object otherRecord = record(glVoucher, empty, 8L, other);
        Object badRecord8 = record(glVoucher, empty, 8L, bad);
        // The list is static, so entries left by earlier tests are dropped before the run.
        CALLS.clear();

        OperationResult result = run("generate", "ai_genbizvoucher", new Object[]{gone, done, okRecord, badRecord, otherRecord, badRecord8}, null);

        // Errors are keyed by the generation record rather than the source bill, and sorted
        // because the two template calls may come in either order.
        assertEquals(Arrays.asList(badRecord + ":没有匹配的凭证模板：1,true,{[\"7\"]}", badRecord8 + ":没有匹配的凭证模板：1,true,{[\"8\"]}"),
                result.getAllErrorOrValidateInfo().stream().map(i -> i.getPkValue() + ":" + i.getMessage()).sorted().collect(Collectors.toList()));
        // Sorted for the same reason, putting template 7's call first.
        CALLS.sort(null);
        assertEquals(Arrays.asList("2:1,true,{[\"7\"]}", "2:1,true,{[\"8\"]}"), CALLS);
        assertNull(BusinessDataServiceHelper.loadSingle(gone, "ai_genbizvoucher"));
        assertNull(BusinessDataServiceHelper.loadSingle(done, "ai_genbizvoucher"));
        // Of the six records, only the four live ones remain.
        assertEquals(4, BusinessDataServiceHelper.load("ai_genbizvoucher", "id", null).length);
    }
}
