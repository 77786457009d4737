/*
 * Validates an event rule's number on save. The number must be present, at most 30 characters
 * long, made only of ASCII letters, digits and underscores, and unique in t_fah_evt_gen_rule
 * regardless of case. A missing number stops further checks for that entity. The other checks all
 * run, and each adds its own message.
 */
package kd.fi.v2.fah.validate;

import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 事件规则-保存校验器
 */
public class EventRuleSaveValidator extends AbstractValidator {

    /**
     * 只能包含字母、数字和下划线
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("[a-zA-Z0-9_]+");

    @Override
    public void validate() {
        for (ExtendedDataEntity entity : this.dataEntities) {
            validateEventRule(entity);
        }
    }

    private void validateEventRule(ExtendedDataEntity entity) {
        String number = (String) entity.getValue("number");

        if (StringUtils.isEmpty(number)) {
            this.addErrorMessage(entity,
                ResManager.loadKDString(
                    "请按要求填写“编码”。",
                    "EventRuleSaveValidator_4",
                    "fi-ai-opplugin",
                    new Object[] {}));
            // Returning here avoids calling length and toLowerCase on a null number.
            return;
        }
        if (number.length() > 30) {
            this.addErrorMessage(entity,
                ResManager.loadKDString(
                    "编码长度不能超过30个字符。",
                    "EventRuleSaveValidator_0",
                    "fi-ai-opplugin",
                    new Object[] {}));
        }
        if (!isNumberMatch(number)) {
            this.addErrorMessage(entity,
                ResManager.loadKDString(
                    "编码只能由字母、数字和下划线组成。",
                    "EventRuleSaveValidator_1",
                    "fi-ai-opplugin",
                    new Object[] {}));
        }

        // 编码不能重复
        Long masterid = (Long) entity.getValue("masterid");
        // The number is lower-cased here and compared with lower(fnumber) in SQL, so "Rule_A"
        // collides with an existing "rule_a".
        if (!isNumberUnique(number.toLowerCase(), masterid)) {
            this.addErrorMessage(entity,
                ResManager.loadKDString(
                    "“编码”已存在。",
                    "EventRuleSaveValidator_2",
                    "fi-ai-opplugin",
                    new Object[] {}));
        }
    }

    private boolean isNumberMatch(String number) {
        // matches requires the whole string to fit the pattern, so "ab-1" fails while "ab_1"
        // passes.
        return NUMBER_PATTERN.matcher(number).matches();
    }

    // 编码不区分大小写不重复，排除同一主数据的其他版本
    private boolean isNumberUnique(String number, Long masterid) {
        String sql = "select count(1) as counts from t_fah_evt_gen_rule where lower(fnumber) = ?";
        Object[] objs = null;
        // A null or zero masterid counts every matching row. Otherwise rows sharing the same
        // master are excluded, so versions of one rule do not collide with each other.
        if (masterid != null && masterid != 0L) {
            sql += " and fmasterid != ?";
            objs = new Object[] {number, masterid};
        } else {
            objs = new Object[] {number};
        }
        try (DataSet ds = DB.queryDataSet(EventRuleSaveValidator.class.getName() + ".isNumberUnique",
            FAHCommonConstant.AI, sql, objs);) {
            int counts = 0;
            // If no row comes back, counts stays 0 and the number is treated as unique.
            if (ds.hasNext()) {
                Row row = ds.next();
                counts = row.getInteger("counts");
            }
            return counts == 0;
        }
    }
}
