/*
 * Plain SQL on the business-voucher tables for the business-info refresh: t_ai_bizvoucher, its
 * entries t_ai_bizvoucherentry (fid = voucher) and their assist rows t_ai_bizvouchersubentry.
 */
package kd.fi.v2.fah.dao;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.dto.BizVoucherRefreshDto;
import kd.fi.v2.fah.utils.StringUtils;

public class BizVoucherDao {

    /**
     * One row per entry of the vouchers. An entry with no related bill yet is taken to come from
     * its voucher's own source bill.
     */
    public static List<BizVoucherRefreshDto> getBizVoucherRefreshDtoList(Set<Long> bizVoucherIds) {
        List<BizVoucherRefreshDto> list = new ArrayList<>();
        if (bizVoucherIds == null || bizVoucherIds.isEmpty()) {
            return list;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select b.fid, b.fsourcebill, e.fentryid, e.fsrcbillentryid, e.fsrcentrykey, e.frelentity"
                + " from t_ai_bizvoucher b inner join t_ai_bizvoucherentry e on e.fid = b.fid where ")
                .appendIn("b.fid", new ArrayList<Object>(bizVoucherIds)).append(" order by b.fid, e.fseq");
        try (DataSet ds = DB.queryDataSet(BizVoucherDao.class.getName(), FAHCommonConstant.AI, sql)) {
            for (Row row : ds) {
                BizVoucherRefreshDto dto = new BizVoucherRefreshDto();
                dto.setId(row.getLong("fid"));
                dto.setEntryId(row.getLong("fentryid"));
                dto.setSourceBillEntryId(row.getLong("fsrcbillentryid"));
                dto.setSourceEntryKey(row.getString("fsrcentrykey"));
                String relEntity = row.getString("frelentity");
                dto.setRelEntityKey(StringUtils.isBlank(relEntity) ? row.getString("fsourcebill") : relEntity);
                list.add(dto);
            }
        }
        return list;
    }

    /** Whether the table has a row whose key column holds the id. */
    public static boolean existData(String tableName, String dbRouteKey, String pkColumn, Long id) {
        if (id == null || id == 0L) {
            return false;
        }
        String sql = "select 1 from " + tableName + " where " + pkColumn + " = ?";
        try (DataSet ds = DB.queryDataSet(BizVoucherDao.class.getName(), DBRoute.of(dbRouteKey), sql, new Object[]{id})) {
            return ds.hasNext();
        }
    }

    /** Writes the found holder of each entry's source row: {bill type, entity key, voucher entry id}. */
    public static void updateBizVchEntryInfo(List<Object[]> params) {
        try (TXHandle tx = TX.required()) {
            for (Object[] param : params) {
                DB.execute(FAHCommonConstant.AI, "update t_ai_bizvoucherentry set frelentity = ?, fsrcentrykey = ? where fentryid = ?", param);
            }
        }
    }

    /**
     * Replaces the assist rows of the voucher entries: deletes their old rows and inserts the new
     * ones {entry id, row id, seq, assist type, value}, in one transaction.
     */
    public static void doDeleteAndInsert(Set<Long> voucherEntryIds, List<Object[]> params) {
        try (TXHandle tx = TX.required()) {
            if (!voucherEntryIds.isEmpty()) {
                SqlBuilder delete = new SqlBuilder();
                delete.appendIn("delete from t_ai_bizvouchersubentry where fentryid", new ArrayList<Object>(voucherEntryIds));
                DB.execute(FAHCommonConstant.AI, delete);
            }
            for (Object[] param : params) {
                DB.execute(FAHCommonConstant.AI, "insert into t_ai_bizvouchersubentry (fentryid, fdetailid, fseq, fasstype, fassval) values (?, ?, ?, ?, ?)", param);
            }
        }
    }

    /** Sets the refresh time of the vouchers: rows of {time, voucher id}; nothing for none. */
    public static void doUpdateBizVoucher(List<Object[]> params) {
        try (TXHandle tx = TX.required()) {
            for (Object[] param : params) {
                Object time = param[0] instanceof Date ? new Timestamp(((Date) param[0]).getTime()) : param[0];
                DB.execute(FAHCommonConstant.AI, "update t_ai_bizvoucher set frefreshtime = ? where fid = ?", new Object[]{time, param[1]});
            }
        }
    }
}
