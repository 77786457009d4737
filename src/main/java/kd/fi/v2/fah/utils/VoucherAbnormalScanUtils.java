/*
 * Abnormal scans run when a matching template or data mapping is saved again: the voucher templates
 * whose fxml mentions the saved record's id are named in one message, so the user knows which
 * templates to check. Nothing found gives "".
 */
package kd.fi.v2.fah.utils;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.fi.v2.fah.constant.FAHCommonConstant;

public class VoucherAbnormalScanUtils {

    /** 数据映射 ai_basedatamapping */
    public static String VoucherTplAbnormalScanByDataMapping(DynamicObject baseDataMapping) {
        String numbers = quotingTemplates(baseDataMapping);
        return numbers.isEmpty() ? "" : ResManager.loadKDString("该数据映射被凭证模板“%s”引用，修改后请检查这些凭证模板。",
                "VoucherAbnormalScanUtils_0", "fi-ai-opplugin", numbers);
    }

    /** 多维匹配模板 ai_asstdimmaptype */
    public static String VoucherTplAbnormalScanByAsstDimMapType(DynamicObject asstDimMapType) {
        String numbers = quotingTemplates(asstDimMapType);
        return numbers.isEmpty() ? "" : ResManager.loadKDString("该多维匹配模板被凭证模板“%s”引用，修改后请检查这些凭证模板。",
                "VoucherAbnormalScanUtils_1", "fi-ai-opplugin", numbers);
    }

    /** 科目匹配模板 ai_accountmaptype */
    public static String VoucherTplAbnormalScanByAccountType(DynamicObject accountMapType) {
        String numbers = quotingTemplates(accountMapType);
        return numbers.isEmpty() ? "" : ResManager.loadKDString("该科目匹配模板被凭证模板“%s”引用，修改后请检查这些凭证模板。",
                "VoucherAbnormalScanUtils_2", "fi-ai-opplugin", numbers);
    }

    // The numbers of the templates whose fxml contains the record's id, as "T01,T02"; "" when none.
    // Like FahValMapDeleteOp, this is a text match, so id 12 also matches a template naming 123.
    private static String quotingTemplates(DynamicObject record) {
        Object pk = record == null ? null : record.getPkValue();
        if (pk == null || "0".equals(String.valueOf(pk))) {
            return "";
        }
        Set<String> numbers = new LinkedHashSet<>();
        try (DataSet ds = DB.queryDataSet(VoucherAbnormalScanUtils.class.getName(), FAHCommonConstant.AI,
                "select fnumber from t_ai_vchtemplate where fxml like ? order by fnumber", new Object[]{"%" + pk + "%"})) {
            while (ds.hasNext()) {
                numbers.add(ds.next().getString("fnumber"));
            }
        }
        return String.join(",", numbers);
    }
}
