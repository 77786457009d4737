/*
 * The common dimensions configured for an accounting book (ai_comassist): one item per row, the
 * row number being the slot N of the voucher entry field comassistN.
 */
package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.CommonAssistItem;

public final class AiCommonFieldUtils {

    private static final String SELECT = "entryentity.seq seq,entryentity.isrequire isrequire,"
            + "entryentity.isbalance isbalance,entryentity.valuesource.id valuesource";

    private AiCommonFieldUtils() {
    }

    /** The book's common dimensions by slot; empty (never null) when there are none or no book. */
    public static List<CommonAssistItem> getComAssistByBookId(Long bookId) {
        List<CommonAssistItem> items = new ArrayList<>();
        if (bookId == null || bookId == 0L) {
            return items;
        }
        for (DynamicObject row : QueryServiceHelper.query("ai_comassist", SELECT,
                new QFilter[]{new QFilter("book", "=", bookId)}, "entryentity.seq")) {
            CommonAssistItem item = new CommonAssistItem();
            item.setSeq(row.getInt("seq"));
            item.setIsrequire(row.getBoolean("isrequire"));
            item.setIsbalance(row.getBoolean("isbalance"));
            item.setValuesource(row.getString("valuesource"));
            items.add(item);
        }
        return items;
    }
}
