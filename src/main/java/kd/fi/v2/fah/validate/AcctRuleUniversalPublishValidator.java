/*
 * Checks universal accounting-rule configurations before publishing, reading each entity's cfgjson
 * into a rule DTO and inspecting every enabled event rule. validate runs three checks in a fixed
 * order: event information and event lines, then accounting-purpose headers and accounting lines,
 * then required business dimensions. All three append to one shared StringBuilder, one message per
 * line, so each entity gets at most one combined error. Accounting-purpose names are loaded in a
 * single batch query and used only to label messages. Entities whose JSON is empty, or
 * deserializes to null, pass with no error.
 */
package kd.fi.v2.fah.validate;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.constant.event.FahEventConstant;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleDetailInfo;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleInfo;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleLine;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleUniversalDTO;
import kd.fi.v2.fah.dto.acctruleuniversal.FahEvtLineBizDim;
import kd.fi.v2.fah.dto.acctruleuniversal.FahEvtRuleLine;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.serialize.FahSerializeHelper;

/**
 * <h1>会计核算通用规则发布校验器</h1>
 *
 */
public class AcctRuleUniversalPublishValidator extends AbstractValidator {

    @Override
    public void validate() {
        // dataEntities is the inherited array of entities under validation; each one is judged on
        // its own.
        for (ExtendedDataEntity entity : dataEntities) {
            String ruleJsonString = entity.getDataEntity().getString("cfgjson");
            if (StringUtils.isNotEmpty(ruleJsonString)) {
                FahAcctRuleUniversalDTO ruleDto = FahSerializeHelper.fromJsonString(ruleJsonString, FahAcctRuleUniversalDTO.class);
                if (null != ruleDto) {
                    Map<String, FahAcctRuleInfo> ruleInfos = ruleDto.getEvtRuleInfos();
                    // An empty rule map gets a single message, and the detailed checks are skipped
                    // because there is nothing to inspect.
                    if (ruleInfos.isEmpty()) {
                        this.addErrorMessage(entity, String.format(ResManager.loadKDString("至少添加一个事件规则。", "AcctRuleUniversalPublishValidator_0", "fi-ai-opplugin", new Object[0])));
                    } else {
                        // The buffer collects every problem from all three checks, so the user
                        // sees all missing fields at once instead of one per attempt.
                        StringBuilder errorMsg = new StringBuilder();
                        //校验事件基本信息
                        validateEvtRule(ruleInfos, errorMsg);
                        //校验配置信息
                        validateAcctRule(ruleInfos, errorMsg);
                        //业务维度信息
                        validateBizDim(ruleDto, errorMsg);
                        if (errorMsg.length() > 0) {
                            this.addErrorMessage(entity, errorMsg.toString());
                        }
                    }

                }
            }
        }
    }

    /**
     * Checks each enabled event rule's accounting purposes: the voucher type and creator per
     * purpose, the required fields per accounting line, and the consistency of the quantity,
     * measurement and unit-price trio.
     */
    private void validateAcctRule(Map<String, FahAcctRuleInfo> ruleInfos, StringBuilder errorMsg) {
        //获取事件规则下所有核算目的id
        Set<Long> accountPurposeIds = new HashSet<>(16);
        // Ids are gathered from every rule, disabled ones included, so a single query covers all
        // the names the loop below may need.
        for (FahAcctRuleInfo info : ruleInfos.values()) {
            accountPurposeIds.addAll(info.getAcctRuleDetailInfos().keySet());
        }

        //根据核算目的id查询名称
        Map<Long,String> acctPurposeNames = new HashMap<>(16);
        // The query is skipped when there are no ids, so no "in" filter is built over an empty
        // set.
        if (!accountPurposeIds.isEmpty()) {
            String selectProperties = "id,name";
            DynamicObjectCollection accPs = QueryServiceHelper.query("fah_evt_accountpurpose",
                    selectProperties,
                    new QFilter("id","in",accountPurposeIds).toArray());
            for (DynamicObject accP : accPs) {
                // A purpose id with no matching row has no entry, so String.format prints "null"
                // for that purpose name.
                acctPurposeNames.put(accP.getLong("id"),accP.getString("name"));
            }
        }

        for (FahAcctRuleInfo acctRuleInfo : ruleInfos.values()) {
            // Disabled event rules are not published, so they are not checked here or in the other
            // two checks.
            if(!acctRuleInfo.isEvtEnable()){
                continue;
            }
            //获取事件名称
            String evtName = acctRuleInfo.getEvtRuleMulName().getLocaleValue();

            Map<Long, FahAcctRuleDetailInfo> detailInfos = acctRuleInfo.getAcctRuleDetailInfos();
            // 核算配置存在，至少存在一个核算目的
            if (detailInfos.isEmpty()) {
                // continue is needed because there are no purposes or lines to inspect for this
                // rule.
                errorMsg.append(String.format(ResManager.loadKDString("事件规则“%1$s”下至少添加一个核算目的。", "AcctRuleUniversalPublishValidator_1", "fi-ai-opplugin", new Object[0]), evtName)).append("\n");
                continue;
            }
            OrmLocaleValue acctRuleMulName = acctRuleInfo.getAcctRuleMulName();
            // The label for the measurement message falls back in order: the accounting rule name,
            // then the event rule name, then the accounting rule number, then the event rule
            // number. For example, both names null and an empty accounting number give the event
            // rule number.
            acctRuleMulName  = null == acctRuleMulName ? acctRuleInfo.getEvtRuleMulName(): acctRuleMulName;
            String acctRuleName = null == acctRuleMulName? acctRuleInfo.getAcctRuleNumber(): acctRuleMulName.toString();
            acctRuleName = StringUtils.isEmpty(acctRuleName)? acctRuleInfo.getEvtRuleNumber(): acctRuleName;

            for (FahAcctRuleDetailInfo detailInfo : detailInfos.values()) {
                Long acctPurposeId = detailInfo.getAcctPurposeId();
                String acctPurposeName = acctPurposeNames.get(acctPurposeId);
                //凭证类型、制单人字段校验
                StringBuilder acctHeadError = new StringBuilder();
                // A zero id is treated the same as null, meaning nothing is selected.
                if (null == detailInfo.getVoucherType() || 0 == detailInfo.getVoucherType()) {
                    acctHeadError.append(",").append(ResManager.loadKDString("凭证类型", "AcctRuleUniversalPublishValidator_2", "fi-ai-opplugin", new Object[0]));
                }

                if (null == detailInfo.getVchCreator() || 0 == detailInfo.getVchCreator()) {
                    acctHeadError.append(",").append(ResManager.loadKDString("制单人", "AcctRuleUniversalPublishValidator_3", "fi-ai-opplugin", new Object[0]));
                }

                // Each missing field adds a leading comma, which substring(1) strips, so ",A,B" is
                // reported as "A,B".
                if (!StringUtils.isEmpty(acctHeadError)) {
                    errorMsg.append(String.format(ResManager.loadKDString("事件规则“%1$s”下的核算目的“%2$s”的核算信息“%3$s”未填写，请检查。", "AcctRuleUniversalPublishValidator_4", "fi-ai-opplugin", new Object[0]), evtName, acctPurposeName, acctHeadError.substring(1))).append("\n");
                }
                // Row numbers are 1-based and restart for each accounting purpose, so they match
                // the row the user sees under that purpose.
                int rowIndex = 1;
                for (FahAcctRuleLine ruleLine : detailInfo.getRuleLines()) {
                    //配置行必填字段校验
                    StringBuilder acctLineError = new StringBuilder();
                    if (StringUtils.isBlank(ruleLine.getDc())) {
                        acctLineError.append(",").append(ResManager.loadKDString("借贷方向", "AcctRuleUniversalPublishValidator_5", "fi-ai-opplugin", new Object[0]));
                    }
                    // When the direction is "NO", the amount, rate, account and summary are not
                    // required. A blank direction is not "NO", so it still gets these four checks
                    // as well as the direction error.
                    if (!"NO".equals(ruleLine.getDc())) {
                        if (null == ruleLine.getAmountLocal() || 0 == ruleLine.getAmountLocal()) {
                            acctLineError.append(",").append(ResManager.loadKDString("金额（本位币）", "AcctRuleUniversalPublishValidator_6", "fi-ai-opplugin", new Object[0]));
                        }

                        if (null == ruleLine.getExchangeRate() || 0 == ruleLine.getExchangeRate()) {
                            acctLineError.append(",").append(ResManager.loadKDString("汇率", "AcctRuleUniversalPublishValidator_7", "fi-ai-opplugin", new Object[0]));
                        }

                        if (null == ruleLine.getAccount() || 0 == ruleLine.getAccount()) {
                            acctLineError.append(",").append(ResManager.loadKDString("科目", "AcctRuleUniversalPublishValidator_8", "fi-ai-opplugin", new Object[0]));
                        }

                        if (null == ruleLine.getSummary()
                                ||  0 == ruleLine.getSummary()) {
                            acctLineError.append(",").append(ResManager.loadKDString("摘要", "AcctRuleUniversalPublishValidator_9", "fi-ai-opplugin", new Object[0]));
                        }
                    }

                    if (!StringUtils.isEmpty(acctLineError)) {
                        errorMsg.append(String.format(ResManager.loadKDString("事件规则“%1$s”下核算目的“%2$s”的第%3$d行“%4$s”未填写，请检查。", "AcctRuleUniversalPublishValidator_10", "fi-ai-opplugin", new Object[0]), evtName, acctPurposeName, rowIndex, acctLineError.substring(1))).append("\n");
                    }

                    // getLong with a default of 0 maps an absent value to 0, so absent and zero
                    // are treated alike in the trio check.
                    Long quantity = ObjectConverterFactory.getLong(ruleLine.getQuantity(), 0L);
                    Long measurement = ObjectConverterFactory.getLong(ruleLine.getMeasurement(), 0L);
                    // The three must be all zero or all non-zero. For example, quantity 5,
                    // measurement 0 and unit price 3 is a mixed set and raises the error, while 0,
                    // 0, 0 or 5, 2, 3 passes.
                    Long unitprice = ObjectConverterFactory.getLong(ruleLine.getUnitprice(), 0L);

                    // 添加计量相关校验规则：数量、单价、计量单位必须同时不为空或同时为空
                    if (!((quantity == 0 && measurement == 0 && unitprice == 0) ||
                            // 情况1:三者全为空，通过
                            (quantity != 0 && measurement!= 0 && unitprice !=0))) {
                        // 情况2:三者全不为空，通过

                        String errMsgPattern = ResManager.loadKDString("事件规则“%1$s”在核算目的“%2$s”下第“%3$d”行的配置中，数量、单价和计量单位必须同时不为空或同时为空。", "AcctRuleUniversalPublishValidator_22", "fi-ai-opplugin", new Object[0]);
                        // This message names the rule by acctRuleName, whereas the other messages
                        // in this method use evtName.
                        String errMsg = String.format(
                                errMsgPattern,
                                acctRuleName,
                                acctPurposeName,
                                rowIndex
                        );
                        errorMsg.append(errMsg).append("\n");
                    }
                    // The counter advances on every line, even error-free ones, so each reported
                    // row number stays aligned with its position in the list.
                    rowIndex++;
                }
            }
        }
    }

    /**
     * Checks each enabled event rule's header fields, then confirms that configuration lines
     * exist, then checks the required fields on every event line.
     */
    private static void validateEvtRule(Map<String, FahAcctRuleInfo> ruleInfos, StringBuilder errorMsg) {

        for (FahAcctRuleInfo acctRuleInfo : ruleInfos.values()) {
            if(!acctRuleInfo.isEvtEnable()){
                continue;
            }
            //获取事件名称
            String evtName = acctRuleInfo.getEvtRuleMulName().getLocaleValue();

            StringBuilder evtError = new StringBuilder();
            // As with the accounting header, a zero id counts as not filled.
            if (null == acctRuleInfo.getEventClass() || 0 == acctRuleInfo.getEventClass()) {
                evtError.append(",").append(ResManager.loadKDString("业务领域", "AcctRuleUniversalPublishValidator_11", "fi-ai-opplugin", new Object[0]));
            }

            if (null == acctRuleInfo.getEventType() || 0 == acctRuleInfo.getEventType()) {
                evtError.append(",").append(ResManager.loadKDString("业务场景", "AcctRuleUniversalPublishValidator_12", "fi-ai-opplugin", new Object[0]));
            }

            if (StringUtils.isBlank(acctRuleInfo.getSourceEntry())) {
                evtError.append(",").append(ResManager.loadKDString("单据区域", "AcctRuleUniversalPublishValidator_13", "fi-ai-opplugin", new Object[0]));
            }
            if (StringUtils.isBlank(acctRuleInfo.getBizOrg())) {
                evtError.append(",").append(ResManager.loadKDString("业务组织", "AcctRuleUniversalPublishValidator_14", "fi-ai-opplugin", new Object[0]));
            }
            if (StringUtils.isBlank(acctRuleInfo.getBizDate())) {
                evtError.append(",").append(ResManager.loadKDString("业务日期", "AcctRuleUniversalPublishValidator_15", "fi-ai-opplugin", new Object[0]));
            }
            // The header fields are reported together in one message per rule, with the leading
            // comma stripped.
            if (!StringUtils.isEmpty(evtError)) {
                errorMsg.append(String.format(ResManager.loadKDString("事件规则“%1$s”下事件信息“%2$s”未填写，请检查。", "AcctRuleUniversalPublishValidator_16", "fi-ai-opplugin", new Object[0]), evtName, evtError.substring(1))).append("\n");
            }

            Map<Long, FahAcctRuleDetailInfo> detailInfos = acctRuleInfo.getAcctRuleDetailInfos();
            // Only the first purpose in the map's iteration order is checked for lines. The other
            // purposes' lines are still iterated, without an emptiness check, in validateAcctRule.
            if (!detailInfos.isEmpty()) {
                //只检查第一个核算目的下是否存在配置行
                FahAcctRuleDetailInfo detailInfo = detailInfos.values().iterator().next();
                List<FahAcctRuleLine> ruleLines = detailInfo.getRuleLines();
                if (null == ruleLines || ruleLines.isEmpty()) {
                    errorMsg.append(String.format(ResManager.loadKDString("事件规则“%1$s”下不存在配置行，请检查。", "AcctRuleUniversalPublishValidator_17", "fi-ai-opplugin", new Object[0]), evtName)).append("\n");
                    // continue also skips the event-line checks for this rule, so only the
                    // missing-lines message is reported for it.
                    continue;
                }
            }
            //校验事件规则行的必填字段
            List<FahEvtRuleLine> evtRuleLines = acctRuleInfo.getEvtRuleLines();
            if (!evtRuleLines.isEmpty()) {
                // These row numbers are 1-based over the event rule lines. They count
                // independently of the accounting-line rows.
                int rowIndex = 1;
                for (FahEvtRuleLine ruleLine : evtRuleLines) {
                    StringBuilder evtLineError = new StringBuilder();
                    if (null == ruleLine.getLineType() || 0 == ruleLine.getLineType()) {
                        evtLineError.append(",").append(ResManager.loadKDString("行类型", "AcctRuleUniversalPublishValidator_18", "fi-ai-opplugin", new Object[0]));
                    }

                    if (null == ruleLine.getAmountOriginal()
                            || 0 == ruleLine.getAmountOriginal()) {
                        evtLineError.append(",").append(ResManager.loadKDString("金额（原币）", "AcctRuleUniversalPublishValidator_19", "fi-ai-opplugin", new Object[0]));
                    }

                    if (null == ruleLine.getCurrencyOriginal() || 0 == ruleLine.getCurrencyOriginal()) {
                        evtLineError.append(",").append(ResManager.loadKDString("币种", "AcctRuleUniversalPublishValidator_20", "fi-ai-opplugin", new Object[0]));
                    }
                    if (!StringUtils.isEmpty(evtLineError)) {
                        errorMsg.append(String.format(ResManager.loadKDString("事件规则“%1$s”下第“%2$d”行“%3$s”未填写，请检查。", "AcctRuleUniversalPublishValidator_21", "fi-ai-opplugin", new Object[0]), evtName, rowIndex, evtLineError.substring(1))).append("\n");
                    }
                    rowIndex++;
                }
            }
        }
    }


    /**
     * Reports every enabled business dimension marked required whose custom value id resolves to
     * the default constant. It is protected, so a subclass can override it.
     */
    protected void validateBizDim(FahAcctRuleUniversalDTO ruleDto, StringBuilder errorMsg) {
        Map<String, FahAcctRuleInfo> evtRuleInfos = ruleDto.getEvtRuleInfos();
        for (FahAcctRuleInfo acctRuleInfo : evtRuleInfos.values()) {
            if(!acctRuleInfo.isEvtEnable()){
                continue;
            }

            // Messages from this check name the rule by its number, not by its localized name.
            String evtRuleNumber = acctRuleInfo.getEvtRuleNumber();
            List<FahEvtRuleLine> evtRuleLines = acctRuleInfo.getEvtRuleLines();
            if (CollectionUtils.isEmpty(evtRuleLines)) {
                continue;
            }

            // An indexed loop is used so that the message can report the 1-based row as i + 1.
            for (int i = 0; i < evtRuleLines.size(); i++) {
                FahEvtRuleLine evtRuleLine = evtRuleLines.get(i);
                if(CollectionUtils.isEmpty(evtRuleLine.getBizDimGrp())){
                    continue;
                }
                Collection<FahEvtLineBizDim> bizDimGrp = evtRuleLine.getBizDimGrp().values();
                for (FahEvtLineBizDim bizDim : bizDimGrp) {
                    Boolean enable = bizDim.getEnable();
                    Boolean required = bizDim.getRequired();
                    // An absent custom value id becomes the default constant, so an absent id and
                    // an explicit default id both count as not entered.
                    Long customId = ObjectConverterFactory.getLong(bizDim.getCustomValId(), FahEventConstant.DEFAULT_LONG_ZERO);
                    // A null enable or required flag counts as false, so only dimensions
                    // explicitly enabled and required can fail.
                    if (enable != null && enable && required != null && required && Objects.equals(customId, FahEventConstant.DEFAULT_LONG_ZERO)) {
                        String errMsg = String.format(
                                ResManager.loadKDString("事件规则“%1$s”第%2$d行未录入业务维度“%3$s”。",
                                        "AcctRuleUniversalPublishValidator_23",
                                        "fi-ai-opplugin",
                                        new Object[0]
                                ),
                                evtRuleNumber,
                                i + 1,
                                bizDim.getBizDimName()
                        );
                        errorMsg.append(errMsg).append("\n");
                    }
                }
            }
        }
    }

}
