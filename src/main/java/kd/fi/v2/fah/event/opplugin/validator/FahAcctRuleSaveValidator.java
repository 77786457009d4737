/*
 * Checks accounting rules before they are saved. Code, name and event rule must be filled, and a
 * non-empty code must pass the format and length checks of StringUtils. Unless the operation
 * carries an isMigration variable set to "true", it also queries for another rule with the same
 * code and for accounting rules already linked to the chosen event rule. Each failed check adds
 * its own error, so one entity can collect several.
 */
package kd.fi.v2.fah.event.opplugin.validator;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.CollectionUtils;
import kd.fi.v2.fah.utils.FahAcctRuleUtils;
import kd.fi.v2.fah.utils.FahMappingUtils;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * <p>
 * 核算规则，保存校验
 * </p>
 *
 */
public class FahAcctRuleSaveValidator extends AbstractValidator {
	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			String number = dataEntity.getDataEntity().getString("number");
			if (StringUtils.isEmpty(number)) {
				addErrorMessage(dataEntity, String.format(ResManager.loadKDString("编码不能为空。", "FahAcctRuleSaveValidator_1", "fi-ai-opplugin", new Object[0])));
			}

			if (StringUtils.isEmpty(dataEntity.getDataEntity().getString("name"))) {
				addErrorMessage(dataEntity, String.format(ResManager.loadKDString("名称不能为空。", "FahAcctRuleSaveValidator_2", "fi-ai-opplugin", new Object[0])));
			}

			long evtRuleId = dataEntity.getDataEntity().getLong("eventrule_id");
			if (0L == evtRuleId) {
				addErrorMessage(dataEntity, String.format(ResManager.loadKDString("事件规则不能为空。", "FahAcctRuleSaveValidator_3", "fi-ai-opplugin", new Object[0])));
			}
			// Both code-format checks require a non-empty code, so a blank code reports only the
			// missing-code error.
			if (!StringUtils.isEmpty(number) && !StringUtils.isValidCodeFormat(number)) {
				addErrorMessage(dataEntity, String.format(ResManager.loadKDString("编码只能由字母、数字和下划线组成。", "FahAcctRuleSaveValidator_6", "fi-ai-opplugin", new Object[0])));
			}
			if (!StringUtils.isEmpty(number) && !StringUtils.isValidCodeLength(number)) {
				addErrorMessage(dataEntity, String.format(ResManager.loadKDString("编码长度不能超过30个字符。", "FahAcctRuleSaveValidator_7", "fi-ai-opplugin", new Object[0])));
			}

			OperateOption option = this.getOption();
			// Migration is recognised only when the variable exists and its value is exactly the
			// string true. A missing option or any other value runs the database checks below.
			boolean isMigration = option != null && option.getVariables().containsKey("isMigration") && "true".equals(option.getVariableValue("isMigration"));
			if (!isMigration) {
				long acctRuleId = dataEntity.getDataEntity().getLong("id");
				// The rule's own id is passed with the entity key and code, so the repeat check
				// can tell this rule apart from others.
				boolean numberRepeat = FahMappingUtils.isNumberRepeat("fah_acctrule", number, acctRuleId);
				if (numberRepeat) {
					addErrorMessage(dataEntity, String.format(ResManager.loadKDString("“编码”已存在，请重新输入。", "FahAcctRuleSaveValidator_4", "fi-ai-opplugin", new Object[0])));
				}
				// 判断事件规则是否存在核算规则
				List<Long> acctRuleIdList = FahAcctRuleUtils.queryAcctRuleIdByEventRuleId(evtRuleId);
				// Passes only when no rule is linked yet, or when the single linked rule is this
				// one. For example, a new rule with id 0 facing the list [123] fails, rule 123
				// re-saved against [123] passes, and any list of two or more ids fails.
				if (CollectionUtils.isNotEmpty(acctRuleIdList) && (acctRuleIdList.size() > 1 || !Objects.equals(acctRuleId, acctRuleIdList.get(0)))) {
					String name = dataEntity.getDataEntity().getDynamicObject("eventrule").getString("name");
					addErrorMessage(dataEntity, String.format(ResManager.loadKDString("事件规则“%1$s”已存在核算规则，请重新选择。", "FahAcctRuleSaveValidator_5", "fi-ai-opplugin", new Object[0]), name));
				}
			}
		}
	}
}
