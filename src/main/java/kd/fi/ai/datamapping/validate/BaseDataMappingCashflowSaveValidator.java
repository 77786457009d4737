/*
 * Checks each entity during the "save" operation and adds at most one error message per entity,
 * stopping at the first entry row that fails. Rows are read in order, and each row must pass four
 * checks. It must name a destination record. It may not map to a type "3" destination when a
 * custom mapping goes from a fund-flow source to the cashflow item archive. It must have at least
 * one non-empty source. Its combined source key must not repeat an earlier row's. A set of key
 * strings, built row by row, carries the duplicate check across the rows of a single entity only.
 */
package kd.fi.ai.datamapping.validate;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * @description：数据映射表单保存校验器
 */
public class BaseDataMappingCashflowSaveValidator extends AbstractValidator {
    /**
     * 现金流量项目
     */
    private static final String GL_CASHFLOWITEM = "gl_cashflowitem";
    /**
     * 资金流向项目
     */
    private static final String CAS_FUNDFLOWITEM = "cas_fundflowitem";

    /**
     * 导入标识
     */
    private static final String IMPORTTYPE = "importtype";

    @Override
    public void validate() {
        String key = this.getOperateKey();
        // Entities under any other operation key pass without any check.
        if ("save".equals(key)) {
            for (final ExtendedDataEntity entity : this.getDataEntities()) {
                // 表头数据实体
                DynamicObject dynObject = entity.getDataEntity();
                // 来源数据档案
                String sourceNumber = dynObject.getString("factorvalue_base");
                // 目标数据档案
                String destNumber = dynObject.getDynamicObject("destbasedata").getString("number");

                boolean byCustom = dynObject.getBoolean("bycustom");
                boolean needValidate = false;
                // The type check applies only when all three conditions hold: the mapping is
                // custom, the destination number equals gl_cashflowitem ignoring case, and the
                // source text contains cas_fundflowitem; a null source turns the check off.
                if (byCustom && GL_CASHFLOWITEM.equalsIgnoreCase(destNumber)
                        && null != sourceNumber && sourceNumber.contains(CAS_FUNDFLOWITEM)) {
                    needValidate = true;
                }
                // 表体数据实体
                DynamicObjectCollection entrys = dynObject.getDynamicObjectCollection("entryentity");

                // Any non-null importtype option counts as an import, whatever its value.
                boolean isExcelImport = Objects.nonNull(this.getOption().getVariables().get(IMPORTTYPE));
                Set<String> soucesSet = new HashSet<>(entrys.size());
                // Row numbers in messages start at 5 for imports and at 1 otherwise, and advance
                // once for each row that passes every check.
                int rowIndexTip = isExcelImport ? 5 : 1;
                for (DynamicObject entry : entrys) {
                    DynamicObject destdatamapping = entry.getDynamicObject("destdatamapping");
                    if (null == destdatamapping) {
                        this.addMessage(entity, String.format(ResManager.loadKDString(
                                "分录第%1$d行，目标数据不可为空。", "BaseDataMappingCashflowSaveValidator_1",
                                "fi-ai-opplugin", new Object[0]), rowIndexTip), ErrorLevel.Error);
                        // The break ends checks on this entity's remaining rows, so only the first
                        // failing row is reported.
                        break;
                    }
                    StringBuilder builder = new StringBuilder();
                    if (needValidate) {
                        String cashflowItemType = destdatamapping.getString("type");
                        if ("3".equals(cashflowItemType)) {
                            this.addMessage(entity, String.format(ResManager.loadKDString(
                                    "分录第%1$d行，在数据映射中不支持资金用途映射现金流量项目的补充资料。",
                                    "BaseDataMappingCashflowSaveValidator_2", "fi-ai-opplugin",
                                    new Object[0]), rowIndexTip), ErrorLevel.Error);
                            break;
                        }
                    }

                    // The source key joins the primary keys of srcdatamapping0..9 and
                    // assistsouce0..9, interleaved by index, each followed by '+'; null records,
                    // null keys and key "0" are skipped. For example, srcdatamapping0 with key 101
                    // and assistsouce2 with key 7 give "101+7+".
                    for (int i = 0; i < 10; i++) {
                        DynamicObject baseDyo = entry.getDynamicObject("srcdatamapping" + i);
                        if (baseDyo != null && null != baseDyo.getPkValue()
                                && !"0".equals(String.valueOf(baseDyo.getPkValue()))) {
                            builder.append(baseDyo.getPkValue());
                            builder.append('+');
                        }

                        DynamicObject asstDyo = entry.getDynamicObject("assistsouce" + i);
                        if (asstDyo != null && null != asstDyo.getPkValue()
                                && !"0".equals(String.valueOf(asstDyo.getPkValue()))) {
                            builder.append(asstDyo.getPkValue());
                            builder.append('+');
                        }
                    }
                    // An empty key means every source slot was null or zero.
                    if (builder.length() <= 0) {
                        this.addMessage(entity,
                                String.format(ResManager.loadKDString("分录第%1$d行，源数据不能都为空。",
                                        "BaseDataMappingCashflowSaveValidator_3", "fi-ai-opplugin",
                                        new Object[0]), rowIndexTip), ErrorLevel.Error);
                        break;
                    }
                    String souceStr = builder.toString();
                    // Only identical key strings count as duplicates; because the string keeps no
                    // slot positions, the same keys placed in different slots also produce the
                    // same string.
                    if (soucesSet.contains(souceStr)) {
                        this.addMessage(entity, String.format(ResManager.loadKDString(
                                "分录第%1$d行，已存在相同的一组源数据。",
                                "BaseDataMappingCashflowSaveValidator_4", "fi-ai-opplugin",
                                new Object[0]), rowIndexTip), ErrorLevel.Error);
                        break;
                    } else {
                        soucesSet.add(souceStr);
                    }
                    rowIndexTip++;
                }
            }
        }
    }
}
