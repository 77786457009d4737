/*
 * Checks a business voucher before it is saved and records an error message against each failing
 * data entity. entryValidate walks the entry rows once. Each row adds its amounts and account
 * flags to one BizVoucherValidatorParam. Voucher-level checks then run on those totals: the local
 * and original balance, the account mix and the entry count. The common-dimension check, the
 * balance check and the account-mix check all return early when the thread-cached DC-balance
 * switch is off.
 */
package kd.fi.ai.bizvoucher.opplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.BizVoucherValidatorParam;
import kd.fi.ai.BussinessVoucher;
import kd.fi.ai.CommonAssistItem;
import kd.fi.ai.enums.ZeroAmountSysParamEnum;
import kd.fi.ai.util.AiCommonFieldUtils;
import kd.fi.ai.util.GLUtil;
import kd.fi.v2.fah.optimizor.FahOptimizeControlPanel;
import kd.fi.v2.fah.utils.ParamUtils;
import kd.fi.v2.fah.utils.StringUtils;

public class BizVoucherSaveValidator extends BaseBizVoucherValidator {
    public BizVoucherSaveValidator() {
        init();

    }

    @Override
    public void validate() {
        // Each entity is handled on its own, so messages from one voucher never block the others.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            validateHandle(dataEntity);
        }
    }

    @Override
    protected void baseValidate(DynamicObject vo) {
        // 单据编号
        String billno = vo.getString("billno");
        // An empty bill number is written to the shared error buffer from getErrorMsg, not through
        // addMessage, and ends the base checks at once.
        if (StringUtils.isEmpty(billno)) {
            getErrorMsg().append(ResManager.loadKDString("凭证号不可为空。",
                    "BizVoucherSaveValidator_0", "fi-ai-opplugin", new Object[0]));
            return;
        }


    }

    /**
     * 分录校验
     */
    @Override
    public void entryValidate(ExtendedDataEntity dataEntity) {
        DynamicObject vo = dataEntity.getDataEntity();
        DynamicObjectCollection entries = vo.getDynamicObjectCollection("entryentity");
        // With no rows the method stops here, so no totals are built and the balance and
        // entry-count checks never run.
        if (entries.size() == 0) {
            addMessage(dataEntity, ResManager.loadKDString("凭证分录不可为空。",
                    "BizVoucherSaveValidator_1", "fi-ai-opplugin", new Object[0]));
            return;
        }

        long orgId = vo.getLong(BussinessVoucher.id_("org"));
        long bookId = vo.getLong(BussinessVoucher.id_("book"));
        checkComAssist(bookId, entries, dataEntity);
        BizVoucherValidatorParam bizVoucherParam = new BizVoucherValidatorParam();
        // Source type "2" turns the original-currency balance check off from the start. Otherwise
        // the flag can still be switched off later, by the rows or by the org parameter.
        boolean checkOriAmount = !"2".equals(dataEntity.getDataEntity().getString("sourcetype"));
        bizVoucherParam.setCheckOriAmount(checkOriAmount);
        // The local currency's amount precision is the scale used to round price times quantity in
        // the per-row amount check.
        int amtprecision = vo.getDynamicObject("localcur").getInt("amtprecision");
        int counts = 0;

        // The zero-amount system parameter is read once per voucher and reused for every row.
        ZeroAmountSysParamEnum zeroAmountSysParamEnum = ZeroAmountSysParamEnum.parseByValue(ParamUtils.getZeroAmountParam(orgId));

        // 检查数量、单价是否合法
        for (DynamicObject entry : entries) {

                // Quantity and price problems go to the entry message buffer, not to addMessage.
                BizVoucherEntryQtyAndPriceValidator.appendEntryMsg(getEntryMsg(),
                        BizVoucherEntryQtyAndPriceValidator.validate(orgId, entry)
                );

            // The row's amounts are added to the debit/credit totals before the cash-flow checks
            // run. A row is counted even when its account is missing.
            setCheckOriAmountParam(bizVoucherParam, entry);
            setCheckCashFlowParam(bizVoucherParam, amtprecision, entry, dataEntity, zeroAmountSysParamEnum);
            checkExpireDate(entry, vo.getDate("bizdate"), dataEntity);
            counts++;
        }
        // The org parameter is read only if the flag is still on, so it can turn the check off but
        // never back on.
        if (bizVoucherParam.isCheckOriAmount()) {
            checkOriAmount = GLUtil.getBooleanParam("checkoriamount", orgId, false);
            bizVoucherParam.setCheckOriAmount(checkOriAmount);
        }

        // This runs after the loop, so the totals cover every row.
        checkVoucherAmount(bizVoucherParam, dataEntity, orgId);


        // The in-table flag is set by the rows with an in-table account, apart from the off-table flag.
        boolean includeBNAccount = bizVoucherParam.isIncludeBNAccount();
        boolean includeBWAccount = bizVoucherParam.isIncludeBWAccount();
        checkAccountEntry(counts, includeBNAccount, includeBWAccount, dataEntity);

        OperateOption option = getOption();
        option.containsVariable("noVerifyBal");


    }


    /**
     * 校验公共字段
     */
    public void checkComAssist(Long bookId, DynamicObjectCollection entries, ExtendedDataEntity dataEntity) {

        // When the thread-cached switch is off, common dimensions are neither required nor
        // balanced.
        if(!isValidateBizVoucherDCBalance()){return;}

        List<CommonAssistItem> comAssist = AiCommonFieldUtils.getComAssistByBookId(bookId);
        if (comAssist.isEmpty()) {
            return;
        }

        // The field key is built from the item's sequence, for example seq 2 gives
        // "comassist2_id".
        Set<String> isrequire = new HashSet<>(2);
        Set<String> isbalance = new HashSet<>(2);
        String sourceName = "";
        for (CommonAssistItem cai : comAssist) {
            if (cai.isIsrequire()) {
                isrequire.add("comassist" + cai.getSeq() + "_id");
            }
            if (cai.isIsbalance()) {
                isbalance.add("comassist" + cai.getSeq() + "_id");
                // When several items are balanced, the last one's value source wins. It names the
                // entity queried for the message at the end.
                sourceName = cai.getValuesource() != null ? cai.getValuesource().toString() : "";
            }
        }

        if (isrequire.isEmpty() && isbalance.isEmpty()) {
            return;
        }

        Map<Long, BigDecimal> balanceMoney = new HashMap<>(8);
        for (DynamicObject entry : entries) {
            int seq = entry.getInt("seq");
            for (String key : isrequire) {
                Object value = entry.get(key);
                // A null or empty-string value counts as missing. The message is added once for
                // each missing key on each row.
                if (value == null || value.equals("")) {
                    addMessage(dataEntity, String.format(ResManager.loadKDString("公共维度未填写。", "BizVoucherSaveValidator_22", "fi-ai-opplugin", new Object[0]), seq));
                }
            }

            for (String key : isbalance) {
                Object value = entry.get(key);
                if (value != null) {
                    // Per dimension id the running net is credit minus debit in local currency.
                    // For example, credit 100 and then debit 60 on id 7 leave 40, so id 7 is
                    // reported.
                    long comassistId = Long.parseLong(value.toString());
                    BigDecimal money = balanceMoney.computeIfAbsent(comassistId, v -> new BigDecimal(0)).add(
                            entry.getBigDecimal("creditlocal")
                    ).subtract(entry.getBigDecimal("debitlocal"));
                    balanceMoney.put(comassistId, money);
                }
            }

        }

        // Only the ids whose net is not exactly zero remain.
        Set<Long> collect = balanceMoney.entrySet().stream().filter(f -> f.getValue().compareTo(new BigDecimal(0)) != 0).map(m -> m.getKey()).collect(Collectors.toSet());
        if (!collect.isEmpty()) {
            String name = "";
            // queryOne fetches a single row, so the message carries at most one name even when
            // several ids are unbalanced.
            DynamicObject queryOne = QueryServiceHelper.queryOne(sourceName, "name", new QFilter("id", "in", collect).toArray());
            if (queryOne != null) {
                name = queryOne.getString("name");
            }
            addMessage(dataEntity, name + String.format(ResManager.loadKDString("属于平衡公共维度，但是存在借贷不平。", "BizVoucherSaveValidator_23", "fi-ai-opplugin", new Object[0])));
        }

    }

    /**
     * Checks one row: account, description, rate, one-sided amounts and price against quantity. It
     * also raises the voucher's cash-flow flags and adds the row to the cashAmt sums. It is called
     * once per entry.
     */
    void setCheckCashFlowParam(BizVoucherValidatorParam bizParam, int amtprecision, DynamicObject entry, ExtendedDataEntity dataEntity, ZeroAmountSysParamEnum zeroAmountSysParamEnum) {

        DynamicObject mainItem = entry.getDynamicObject("maincfitem");
        DynamicObject suppItem = entry.getDynamicObject("supcfitem");
        BigDecimal mainCFAmt = entry.getBigDecimal("maincfamount");
        BigDecimal suppCFAmt = entry.getBigDecimal("supfamount");
        DynamicObject acct = (DynamicObject) entry.get("account");
        int seq = entry.getInt("seq");
        // A row with no account skips every later check, so its amounts never reach the cash sums.
        if (null == acct) {
            addMessage(dataEntity, String.format(ResManager.loadKDString("科目未填写。", "BizVoucherSaveValidator_2", "fi-ai-opplugin", new Object[0]), seq));
            return;
        }
        BigDecimal creditLoc = entry.getBigDecimal("creditlocal");
        BigDecimal debitLoc = entry.getBigDecimal("debitlocal");
        BigDecimal creditOri = entry.getBigDecimal("creditori");
        BigDecimal debitOri = entry.getBigDecimal("debitori");
        BigDecimal quantity = entry.getBigDecimal("quantity");
        BigDecimal price = entry.getBigDecimal("price");
        String vdesc = entry.getString("edescription");
        String accountNumber = entry.getString("account.number");
        if (StringUtils.isEmpty(vdesc)) {
            addMessage(dataEntity, String.format(ResManager.loadKDString("第“%1$s”行，科目“%2$s”：摘要未填写。", "BizVoucherSaveValidator_3", "fi-ai-opplugin", new Object[0]), seq, accountNumber));
        }

        BigDecimal rate = entry.getBigDecimal("localrate");
        if (rate != null && rate.compareTo(BigDecimal.ZERO) < 0) {
            addMessage(dataEntity, String.format(ResManager.loadKDString("第“%1$s”行，科目“%2$s”：汇率不能为负数。", "BizVoucherSaveValidator_4", "fi-ai-opplugin", new Object[0]), seq, accountNumber));
        }

        // 是否按照系统设置规则，不一定生成0金额分录
        boolean notGenZeroAmt = ZeroAmountSysParamEnum.ALWAYS_GENERATE != zeroAmountSysParamEnum &&
                (ZeroAmountSysParamEnum.ZERO_AMOUNT_NON_ZERO_QUANTITY != zeroAmountSysParamEnum ||
                        BigDecimal.ZERO.compareTo(quantity) == 0);
        // notGenZeroAmt is false under ALWAYS_GENERATE. Under ZERO_AMOUNT_NON_ZERO_QUANTITY it is
        // true only when quantity is zero. For example, with quantity 3 under that setting, zero
        // local amounts with a non-zero original amount pass.
        if (notGenZeroAmt && creditLoc.signum() == 0 && debitLoc.signum() == 0 && (creditOri.signum() != 0 || debitOri.signum() != 0)){
            addMessage(dataEntity, String.format(ResManager.loadKDString("第“%1$s”行，科目“%2$s”：不允许原币金额不为零，但本位币金额为零，请检查。", "BizVoucherSaveValidator_5", "fi-ai-opplugin", new Object[0]), seq, accountNumber));
        }

        // A row fails when both sides hold a value in either currency, for example debit original
        // 10 and credit local 5.
        if ((creditOri.signum() != 0 || creditLoc.signum() != 0) && (debitOri.signum() != 0 || debitLoc.signum() != 0)) {
            addMessage(dataEntity, String.format(ResManager.loadKDString("第“%1$s”行，科目“%2$s”：借贷方都有值。", "BizVoucherSaveValidator_6", "fi-ai-opplugin", new Object[0]), seq, accountNumber));
        }
        // 数量金额校验
        if (acct.getBoolean("isqty") && notGenZeroAmt && (creditOri.signum() != 0 || debitOri.signum() != 0)
                && (creditLoc.signum() == 0 && debitLoc.signum() == 0)) {
            // Accounts that track quantity get the same zero-local message under the same
            // conditions.
            addMessage(dataEntity, String.format(ResManager.loadKDString("第“%1$s”行，科目“%2$s”：不允许原币金额不为零，但本位币金额为零，请检查。", "BizVoucherSaveValidator_5", "fi-ai-opplugin", new Object[0]), seq, accountNumber));
        }

        // The row currency's price precision is the scale used when dividing an original amount by
        // the quantity.
        int priceprecision = entry.getDynamicObject("currency").getInt("priceprecision");
        // The mismatch is reported only when the product is positive and all four comparisons
        // fail. Example: price 3.333, quantity 3 and precision 2 give 9.999, which rounds to
        // 10.00. A debit original of 10.00 matches, so there is no message.
        if (price.multiply(quantity).doubleValue() > 0
                && price.multiply(quantity).setScale(amtprecision, RoundingMode.HALF_UP).compareTo(debitOri) != 0
                && price.multiply(quantity).setScale(amtprecision, RoundingMode.HALF_UP).compareTo(creditOri) != 0
                && creditOri.divide(quantity, priceprecision, RoundingMode.HALF_UP).compareTo(price) != 0
                && debitOri.divide(quantity, priceprecision, RoundingMode.HALF_UP).compareTo(price) != 0) {
            addMessage(dataEntity, String.format(ResManager.loadKDString("第“%1$s”行，科目“%2$s”：单价、数量与实际发生额不一致。", "BizVoucherSaveValidator_8", "fi-ai-opplugin", new Object[0]), seq, accountNumber));
        }
        // Once set, these flags stay true for the remaining rows.
        if (!bizParam.isMainCF() && mainItem != null) {
            bizParam.setMainCF(true);
        }
        if (!bizParam.isSuppCF() && suppItem != null) {
            bizParam.setSuppCF(true);
        }

        boolean isCash = GLUtil.isCashAcct(acct);
        boolean isPL = GLUtil.isPLAcct(acct);
        if (!bizParam.isHashCash() && isCash) {
            bizParam.setHashCash(true);
        }
        if (!bizParam.isHasPL() && isPL) {
            bizParam.setHasPL(true);
        }
        if (!bizParam.isNotC_NotPL() && !isPL && !isCash) {
            bizParam.setNotC_NotPL(true);
        }
        // cashAmt by index: 0 holds net cash debit minus credit, 1 the signed main cash flow, 2
        // its deal-activity part, 3 the P&L credit minus debit, and 4 the supplementary cash-flow
        // total.
        BigDecimal[] cashAmt = bizParam.getCashAmt();
        if (isCash) {
            cashAmt[0] = cashAmt[0].add(debitLoc).subtract(creditLoc);
        }
        // A non-cash row without a main item sets needDesign only if a cash row came earlier, so
        // the result depends on row order.
        if (mainItem != null) {

            setMainItem(bizParam, mainItem, cashAmt, mainCFAmt, isPL);

        } else if (!isCash && bizParam.isHashCash()) {

            if (!bizParam.isNeedDesign()) {
                bizParam.setNeedDesign(true);
            }
        }
        if (isPL) {
            cashAmt[3] = cashAmt[3].add(creditLoc)
                    .subtract(debitLoc);
        }
        if (suppItem != null) {
            cashAmt[4] = cashAmt[4].add(suppCFAmt);
        }
    }

    /**
     * Signs the main cash-flow amount by the item's direction: "o" subtracts and any other value
     * adds. It sets needDesign when a P&L row uses an item that is not a deal activity, or a
     * non-P&L row uses a deal-activity item.
     */
    static void setMainItem(BizVoucherValidatorParam bizParam, DynamicObject mainItem, BigDecimal[] cashAmt, BigDecimal mainCFAmt, boolean isPL) {
        boolean in = true;
        if ("o".equals(mainItem.getString("direction"))) {
            in = false;
        }

        // For example, direction "o" with an amount of 50 lowers cashAmt[1] by 50.
        cashAmt[1] = in ? cashAmt[1].add(mainCFAmt) : cashAmt[1].subtract(mainCFAmt);

        boolean isDealactivity = mainItem.getBoolean("isdealactivity");
        if (isDealactivity) {
            // Only deal-activity items also feed cashAmt[2], with the same sign as cashAmt[1].
            cashAmt[2] = in ? cashAmt[2].add(mainCFAmt) : cashAmt[2].subtract(mainCFAmt);
        }
        if (!bizParam.isNeedDesign()) {
            if (isPL) {
                if (!isDealactivity) {
                    bizParam.setNeedDesign(true);
                }
            } else {
                if (isDealactivity) {
                    bizParam.setNeedDesign(true);
                }
            }
        }
        if (!bizParam.isPlMainCf() && isPL) {
            bizParam.setPlMainCf(true);
        }
    }

    /**
     * Only accounts with accheck need an expiry date.
     */
    private void checkExpireDate(DynamicObject entry, Date bizDate, ExtendedDataEntity dataEntity) {
        DynamicObject acct = (DynamicObject) entry.get("account");
        if (acct != null && acct.getBoolean("accheck")) {
            Date expireDate = entry.getDate("expiredate");
            int entrySeq = entry.getInt("seq");
            if (null == expireDate) {
                addMessage(dataEntity, String.format(ResManager.loadKDString("第“%d”行，往来科目的到期日未填写。", "BizVoucherSaveValidator_11", "fi-ai-opplugin", new Object[0]), entrySeq));
            } else {
                Calendar c = Calendar.getInstance();
                c.setTime(expireDate);
                // The expiry is moved to the last second of its day, so an expiry on the business
                // date passes whatever the time of day, and only an earlier day fails.
                c.set(Calendar.HOUR_OF_DAY, 23);
                c.set(Calendar.MINUTE, 59);
                c.set(Calendar.SECOND, 59);
                if (c.getTime().before(bizDate)) {
                    addMessage(dataEntity, String.format(ResManager.loadKDString("第“%d”行，到期日不能早于业务日期。", "BizVoucherSaveValidator_12", "fi-ai-opplugin", new Object[0]), entrySeq));
                }
            }
        }
    }

    /**
     * 设置校验原币借贷根据的参数
     */
    private void setCheckOriAmountParam(BizVoucherValidatorParam bizParam, DynamicObject entry) {
        BigDecimal creditOri = entry.getBigDecimal("creditori");
        BigDecimal creditLoc = entry.getBigDecimal("creditlocal");
        BigDecimal debitOri = entry.getBigDecimal("debitori");
        BigDecimal debitLoc = entry.getBigDecimal("debitlocal");
        Long currencyIdForCheckOriAmount = bizParam.getCurrencyIdForCheckOriAmount();
        BigDecimal[][] amounts = bizParam.getAmounts();
        // A row with zero local credit counts as a debit row and adds its debit amounts to
        // amounts[0], original at [0] and local at [1]. Any other row adds its credit amounts to
        // amounts[1].
        if (creditLoc.signum() == 0) {
            amounts[0][0] = amounts[0][0].add(debitOri);
            amounts[0][1] = amounts[0][1].add(debitLoc);
        } else {
            amounts[1][0] = amounts[1][0].add(creditOri);
            amounts[1][1] = amounts[1][1].add(creditLoc);
        }

        DynamicObject acct = (DynamicObject) entry.get("account");
        // One off-table (bw) account is enough to mark the whole voucher.
        if (acct != null && acct.getBoolean("bw")) {

            bizParam.setIncludeBWAccount(true);
        } else if (acct != null) {
            bizParam.setIncludeBNAccount(true);
        }
        Long currencyID = entry.getLong("currency.id");

        // The first row's currency is kept on bizParam; a row in another currency turns the
        // original-currency check off.
        if (bizParam.isCheckOriAmount() && currencyIdForCheckOriAmount == 0L) {
            bizParam.setCurrencyIdForCheckOriAmount(currencyID);
        } else if (bizParam.isCheckOriAmount() && !currencyIdForCheckOriAmount.equals(currencyID)) {
            bizParam.setCheckOriAmount(false);
        }
    }

    /**
     * 校验同一凭证是否同时包括表内科目分录和表外科目分录，以及分录条数是否不少于两条，不满足则报错
     */
    private void checkAccountEntry(int counts, boolean includeBNAccount, boolean includeBWAccount, ExtendedDataEntity dataEntity) {

        if(!isValidateBizVoucherDCBalance()){return;}

        if (includeBNAccount && includeBWAccount) {
            addMessage(dataEntity, ResManager.loadKDString("同一凭证不允许同时包含表内科目与表外科目。", "BizVoucherSaveValidator_18", "fi-ai-opplugin", new Object[0]));
        }

        // Fewer than two rows is an error only when the voucher has no off-table account.
        if ((!includeBWAccount && counts < 2)) {
            addMessage(dataEntity, ResManager.loadKDString("凭证应该至少存在两条分录。", "BizVoucherSaveValidator_19", "fi-ai-opplugin", new Object[0]));
        }

    }


    /**
     * The local balance is checked unless the voucher has an off-table account and checkbwaccount
     * is false. A local imbalance, for example debit 100 against credit 90, returns early, so the
     * original-currency check is skipped.
     */
    private void checkVoucherAmount(BizVoucherValidatorParam bizParam, ExtendedDataEntity dataEntity, Long orgId) {

        if(!isValidateBizVoucherDCBalance()){return;}

        boolean checkBwAccount = GLUtil.getBooleanParam("checkbwaccount", orgId, false);
        if (!bizParam.isIncludeBWAccount() || checkBwAccount) {
            if (bizParam.getAmounts()[0][1].compareTo(bizParam.getAmounts()[1][1]) != 0) {

                addMessage(dataEntity, String.format(ResManager.loadKDString("本位币借贷不相等，借方金额“%1$s”，贷方金额“%2$s”。",
                        "BizVoucherSaveValidator_24",
                        "fi-ai-opplugin", new Object[0]), bizParam.getAmounts()[0][1].toString(),
                        bizParam.getAmounts()[1][1].toString()));
                return;
            }
        }


        // The original-currency balance also needs checkOriAmount, which is off for source type
        // "2", for the org parameter, or after the row pass.
        if (bizParam.isCheckOriAmount() && (!bizParam.isIncludeBWAccount() || checkBwAccount)) {
            if (bizParam.getAmounts()[0][0].compareTo(bizParam.getAmounts()[1][0]) != 0) {

                addMessage(dataEntity, String.format(ResManager.loadKDString("原币借贷不相等，借方金额“%1$s”，贷方金额“%2$s”。%3$s",
                        "BizVoucherSaveValidator_25",
                        "fi-ai-opplugin", new Object[0]), bizParam.getAmounts()[0][0].toString(),
                        bizParam.getAmounts()[1][0].toString(), "\n"));
            }
        }
    }

    private boolean isValidateBizVoucherDCBalance() {
        // The switch comes from ThreadCache under a fixed key. FahOptimizeControlPanel supplies
        // the value when the cache has none.
        return (Boolean) ThreadCache.get("isValidateBizVoucherDCBalance", FahOptimizeControlPanel::isValidateBizVoucherDCBalance);
    }
}
