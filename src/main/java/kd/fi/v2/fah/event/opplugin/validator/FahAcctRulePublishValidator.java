/*
 * Checks accounting rules before they are published and reports every missing required setting as
 * a validation error. Each entity's rule configuration comes from its cfgjson text, or from the
 * database by bill id when that text is blank. A rule with no usable accounting-purpose group
 * fails at once. Otherwise each group's entry from get(0) is checked for voucher type and creator,
 * and each line with a nonzero seq is checked for direction, amount, account and summary. All
 * group and line problems are gathered into one newline-separated error per entity.
 */
package kd.fi.v2.fah.event.opplugin.validator;

import java.util.Arrays;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.v2.fah.dao.event.FahAcctRuleDaoImpl;
import kd.fi.v2.fah.models.event.acctrule.AcctInfo;
import kd.fi.v2.fah.models.event.acctrule.AcctPurposeCollection;
import kd.fi.v2.fah.models.event.acctrule.AcctRuleCfg;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.serialize.FahSerializeHelper;

/**
 * <p>
 * 核算规则，发布校验
 * </p>
 *
 */
public class FahAcctRulePublishValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            String acctRuleJsonString = dataEntity.getDataEntity().getString("cfgjson");
            AcctRuleCfg acctRuleCfg;
            // A blank cfgjson means the configuration did not come with the entity, so the saved
            // copy is loaded by the bill primary key, which is cast to Long.
            if (StringUtils.isBlank(acctRuleJsonString)) {
                acctRuleCfg = FahAcctRuleDaoImpl.loadFromDBById((Long) dataEntity.getBillPkId());
            } else {
                acctRuleCfg = FahSerializeHelper.fromJsonString(acctRuleJsonString, AcctRuleCfg.class);
            }
            // The rule counts as empty when the array is null, has length zero, or holds only
            // nulls. An array that mixes nulls with real groups passes here, and its null groups
            // are skipped in the loop.
            if (null == acctRuleCfg.getValues() || Arrays.stream(acctRuleCfg.getValues()).allMatch(Objects::isNull)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("至少添加一个核算目的。", "FahAcctRulePublishValidator_1", "fi-ai-opplugin", new Object[0])));
            } else {
                // Collects the messages for every group, so the entity receives a single error no
                // matter how many problems it has.
                StringBuilder msg = new StringBuilder();
                for (AcctPurposeCollection acctGroup : acctRuleCfg.getValues()) {
                    if (null == acctGroup) {
                        continue;
                    }
                    // 当前核算目的名称
                    String name = acctGroup.getName();

                    AcctInfo acctInfo = acctGroup.get(0);
                    // Each missing label is appended with a leading comma, and substring(1) later
                    // cuts the first one. For example, voucher type 0 and creator null produce
                    // both labels separated by one comma. A null acctInfo adds both labels.
                    StringBuilder errorName = new StringBuilder();
                    if (acctInfo == null || acctInfo.getVoucherType() == null || acctInfo.getVoucherType() == 0) {
                        errorName.append(",").append(ResManager.loadKDString("凭证类型", "FahAcctRulePublishValidator_2", "fi-ai-opplugin", new Object[0]));
                    }
                    if (acctInfo == null || acctInfo.getCreator() == null || acctInfo.getCreator().longValue() == 0) {
                        errorName.append(",").append(ResManager.loadKDString("制单人", "FahAcctRulePublishValidator_3", "fi-ai-opplugin", new Object[0]));
                    }

                    if (!StringUtils.isEmpty(errorName)) {
                        msg.append(String.format(ResManager.loadKDString("核算目的“%1$s”下公共信息“%2$s”未填写，请检查。", "FahAcctRulePublishValidator_4", "fi-ai-opplugin", new Object[0]), name, errorName.substring(1)));
                        msg.append("\n");
                    }

                    // A group with no line array gets one message that names the group, in place
                    // of per-line messages.
                    if (acctGroup.getValues() == null) {
                        msg.append(String.format(ResManager.loadKDString("核算目的“%1$s”下行信息所有必录字段未填写，请检查。", "FahAcctRulePublishValidator_5", "fi-ai-opplugin", new Object[0]), name));
                        msg.append("\n");
                    } else {
                        for (AcctInfo acctLine : acctGroup.getValues()) {
                            int seq = acctLine.getSeq();
                            // 验证common之外的字段
                            if (seq != 0) {
                                StringBuilder lineMsg = new StringBuilder();
                                // 借贷方向
                                if (StringUtils.isEmpty(acctLine.getAcctDirection())) {
                                    lineMsg.append(",").append(ResManager.loadKDString("借贷方向", "FahAcctRulePublishValidator_6", "fi-ai-opplugin", new Object[0]));
                                }
                                // 本位币金额
                                if (acctLine.getAmount() == null || acctLine.getAmount() == 0) {
                                    lineMsg.append(",").append(ResManager.loadKDString("本位币金额", "FahAcctRulePublishValidator_7", "fi-ai-opplugin", new Object[0]));
                                }
                                // 科目
                                if (acctLine.getAccount() == null || acctLine.getAccount() == 0) {
                                    lineMsg.append(",").append(ResManager.loadKDString("科目", "FahAcctRulePublishValidator_8", "fi-ai-opplugin", new Object[0]));
                                }

                                // 摘要
                                if (acctLine.getSummary() == null || acctLine.getSummary() == 0) {
                                    lineMsg.append(",").append(ResManager.loadKDString("摘要", "FahAcctRulePublishValidator_9", "fi-ai-opplugin", new Object[0]));
                                }
                                // The line number in the message is the line's own seq value, not
                                // its position in the array.
                                if (!StringUtils.isEmpty(lineMsg)) {
                                    msg.append(String.format(ResManager.loadKDString("核算目的“%1$s”下行信息第%2$d行必录字段“%3$s”未填写，请检查。", "FahAcctRulePublishValidator_10", "fi-ai-opplugin", new Object[0]), name, seq, lineMsg.substring(1)));
                                    msg.append("\n");
                                }

                            }
                        }
                    }
                }

                // No error is added when every group and line passed.
                if (msg.length() > 0) {
                    addErrorMessage(dataEntity, msg.toString());
                }
            }
        }
    }

}
