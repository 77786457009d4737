/*
 * Reads an accounting rule's stored configuration (its purpose groups, public information and
 * accounting lines) into the same shape the accounting-rule page sends in cfgjson.
 */
package kd.fi.v2.fah.dao.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.models.event.acctrule.AcctInfo;
import kd.fi.v2.fah.models.event.acctrule.AcctPurposeCollection;
import kd.fi.v2.fah.models.event.acctrule.AcctRuleCfg;

public class FahAcctRuleDaoImpl {

    /**
     * One collection per account group of the rule (in id order), named after its purpose: row 0
     * is the public information (seq 0), then the lines by their seq. Never null; a rule without
     * groups (or an unsaved one) gives an empty array.
     */
    public static AcctRuleCfg loadFromDBById(Long acctRuleId) {
        QFilter[] byRule = new QFilter("acctrule", "=", acctRuleId == null ? 0L : acctRuleId).toArray();
        Map<Long, AcctPurposeCollection> groups = new LinkedHashMap<>(8);
        Map<Long, List<AcctInfo>> rows = new HashMap<>(8);
        for (DynamicObject group : QueryServiceHelper.query("fah_evt_acctgroup", "id,acctpurpose.name purposename", byRule, "id")) {
            AcctPurposeCollection purpose = new AcctPurposeCollection();
            purpose.setName(group.getString("purposename"));
            groups.put(group.getLong("id"), purpose);
            rows.put(group.getLong("id"), new ArrayList<>());
        }
        // 公共信息：凭证类型、制单人，作为第 0 行
        for (DynamicObject info : QueryServiceHelper.query("fah_evt_acctpublicinfo", "acctgroup.id groupid,vouchertype,creator", byRule)) {
            List<AcctInfo> groupRows = rows.get(info.getLong("groupid"));
            if (groupRows != null) {
                AcctInfo common = new AcctInfo();
                common.setVoucherType(info.getLong("vouchertype"));
                common.setCreator(info.getLong("creator"));
                groupRows.add(0, common);
            }
        }
        for (DynamicObject line : QueryServiceHelper.query("fah_evt_acctline",
                "acctgroup.id groupid,lineseq,dc,amount,account,summary", byRule, "lineseq")) {
            List<AcctInfo> groupRows = rows.get(line.getLong("groupid"));
            if (groupRows != null) {
                AcctInfo acctLine = new AcctInfo();
                acctLine.setSeq(line.getInt("lineseq"));
                acctLine.setAcctDirection(line.getString("dc"));
                acctLine.setAmount(line.getLong("amount"));
                acctLine.setAccount(line.getLong("account"));
                acctLine.setSummary(line.getLong("summary"));
                groupRows.add(acctLine);
            }
        }
        // A group with nothing stored has no row array, which the publish check reports as a whole.
        groups.forEach((groupId, purpose) -> {
            List<AcctInfo> groupRows = rows.get(groupId);
            purpose.setValues(groupRows.isEmpty() ? null : groupRows.toArray(new AcctInfo[0]));
        });
        AcctRuleCfg cfg = new AcctRuleCfg();
        cfg.setValues(groups.values().toArray(new AcctPurposeCollection[0]));
        return cfg;
    }
}
