/*
 * Runs the save operation for event rule documents of the fah_evt_gen_rule form. Before the
 * transaction every entity gets the status from getStatus. At transaction begin, each stored rule
 * flagged ischange is diffed against its stored copy, filling the change history and backup
 * fields. At transaction end, account lines whose line rule no longer exists are deleted, dynamic
 * extract settings are rewritten, and the last rule's two records are saved if both were built.
 * After the transaction the rule's cached config is evicted, so begin must run before end on the
 * same plugin instance.
 */
package kd.fi.v2.fah.event.opplugin;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.v2.fah.cache.cacheservice.EventRuleModelCfgCacheService;
import kd.fi.v2.fah.cache.cacheservice.FAHBusinessDataCacheMgr;
import kd.fi.v2.fah.constant.enums.revisionlog.ChangeRuleType;
import kd.fi.v2.fah.constant.enums.revisionlog.ChangeType;
import kd.fi.v2.fah.dao.config.rulechange.RuleChangeHisDaoImpl;
import kd.fi.v2.fah.dao.event.FahEventRuleCfgDAO;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.models.event.eventrule.EventRuleModelCfg;
import kd.fi.v2.fah.models.event.eventrule.EventRuleModelCfgForPage;
import kd.fi.v2.fah.models.rulechange.RuleBackupHistoryDTO;
import kd.fi.v2.fah.models.rulechange.RuleChangeField;
import kd.fi.v2.fah.models.rulechange.RuleChangeHistoryDTO;
import kd.fi.v2.fah.utils.ExtractFieldUtils;
import kd.fi.v2.fah.utils.ParamUtils;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.serialize.FahSerializeHelper;
import kd.fi.v2.fah.validate.EventRuleSaveValidator;
import kd.fi.v2.fah.validate.EventRuleSaveValidator1;

/**
 * 事件定义-保存操作
 *
 */
public class EventRuleSaveOp extends AbstractOperationServicePlugIn {
	private static final Log logger = LogFactory.getLog(EventRuleSaveOp.class);
	/**
	 * Entry and field keys: evtrule_line holds the line rule rows, dimextract is read as a
	 * sub-entry of each line row, and the other two are id fields read from those rows as field
	 * config ids.
	 */
	private static final String EVENT_RULE_LINE = "evtrule_line";
	private static final String DIM_EXTRACT = "dimextract";
	private static final String ENTRY_CONDITIONID = "entry_conditionid";
	private static final String SUB_CUSTOMVALUEID = "sub_customvalueid";
	/**
	 * Set only by updateRuleChangeDTO during beginOperationTransaction, once per changed rule, and
	 * saved before the next rule's are built or in endOperationTransaction; both must be non-null
	 * for anything to be saved.
	 */
	private RuleChangeHistoryDTO ruleChangeHistoryDTO;//历史变更记录
	private RuleBackupHistoryDTO ruleBackupHistoryDTO;//规则备份历史记录

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.getValidators().add(new EventRuleSaveValidator());
		e.getValidators().add(new EventRuleSaveValidator1());
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		DynamicObject[] entities = e.getDataEntities();
		for (DynamicObject entity : entities) {
			// Overwrites whatever status the entity carried, so every saved rule gets the value
			// from getStatus.
			entity.set("status", getStatus());
		}
	}

	/**
	 * 设置单据状态
	 * @return 默认状态A
	 */
	protected String getStatus() {
		// Subclasses override this to save with a different status.
		return "A";
	}
	
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		EventRuleModelCfgCacheService cacheService = FAHBusinessDataCacheMgr.getInstance().getEventRuleModelCfgCacheService();
		for (DynamicObject dataEntity : e.getDataEntities()) {
			// Evicts by rule id after the transaction so the next read of this rule's config
			// reloads it.
			cacheService.removeFromCache(dataEntity.getLong("id"));
		}
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject dataEntity : dataEntities) {
			long evtId = dataEntity.getLong("id");
			// An id of 0 means the entity has no primary key yet, so there are no stored account
			// lines or settings to clean up.
			if (evtId != 0L) {
				DynamicObjectCollection evtRuleLines = dataEntity.getDynamicObjectCollection(EVENT_RULE_LINE);
				// Ids of the line rows still on the document; a line removed by the user is absent
				// from this set.
				Set<Long> evtLineIds = evtRuleLines.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
				// Matches account lines of this rule's account rules that point at a line rule not
				// in the current set, e.g. current lines {11, 12} and stored account lines for 10,
				// 11 and 12 delete only the one for 10.
				QFilter qFilter = new QFilter("acctrule.eventrule.id", "=", evtId)
					.and(new QFilter("eventlineruleid", "not in", evtLineIds));
				int count = DeleteServiceHelper.delete("fah_evt_acctline", new QFilter[] { qFilter });
				if (count > 0) {
					logger.info("EventRuleSaveOp: Data of fah_evt_acctline have been deleted, count:{}", count);
				}

				// 删除已经有的维度提取配置，重新写入
				saveDynFldCfg(dataEntity);
			}
		}
		saveRuleChange();
	}

	/**
	 * Saves the change history and backup built for the most recent changed rule. Both records
	 * exist only when beginOperationTransaction found a changed, already stored rule.
	 */
	private void saveRuleChange() {
		if (ruleBackupHistoryDTO != null && ruleChangeHistoryDTO != null) {
			RuleChangeHisDaoImpl.save(ruleChangeHistoryDTO, ruleBackupHistoryDTO);
		}
	}

	/**
	 * 维度动态提取，保存动态提取字段配置，清空旧数据后重新写入
	 *
	 * @param dataEntity
	 */
	protected static void saveDynFldCfg(DynamicObject dataEntity) {
		// With empty cfgjson nothing is deleted or written, so the previously stored settings
		// stay.
		String evtRuleJsonString = dataEntity.getString("cfgjson");
		if (StringUtils.isNotEmpty(evtRuleJsonString)) {
			EventRuleModelCfgForPage eventRuleModel = FahSerializeHelper.fromJsonString(evtRuleJsonString,
					EventRuleModelCfgForPage.class);

			List<DynamicExtractFieldValueSetData> saveList = new LinkedList<>();
			Set<Long> allFieldCfgIdSet = getAllFieldCfgIdSet(dataEntity);
			// Keeps only value sets whose branch id is still referenced by some line row; sets for
			// removed fields are dropped.
			for (DynamicExtractFieldValueSetData data : eventRuleModel.getCollections()) {
				if (allFieldCfgIdSet.contains(data.getBranchId())) {
					saveList.add(data);
				}
			}
			// Deletes all of this rule's stored value sets before writing the filtered list, so
			// the list replaces the old data instead of adding to it.
			FahEventRuleCfgDAO.deleteDynExtFieldValueSet(dataEntity.getLong("id"));
			ExtractFieldUtils.saveExtractFieldValueSet(saveList);
		}
	}

	/**
	 * 维度动态提取，过滤出选中的字段
	 * 
	 * @param dataEntity
	 * @return
	 */
	protected static Set<Long> getAllFieldCfgIdSet(DynamicObject dataEntity) {
		// Collects, from every line row, the amount and currency ids (base and numbered), the
		// entry condition id and each dimension extract row's sub_customvalueid.
		Set<Long> allFieldCfgIdSet = new HashSet<>(8);
		DynamicObjectCollection lineRuleRows = dataEntity.getDynamicObjectCollection(EVENT_RULE_LINE);
		for (DynamicObject lineRule : lineRuleRows) {
			addMultiAmtFld(allFieldCfgIdSet, lineRule);
			allFieldCfgIdSet.add(lineRule.getLong(ENTRY_CONDITIONID));
			DynamicObjectCollection dimCfgRows = lineRule.getDynamicObjectCollection(DIM_EXTRACT);
			for (DynamicObject dimCfg : dimCfgRows) {
				allFieldCfgIdSet.add(dimCfg.getLong(SUB_CUSTOMVALUEID));
			}
		}
		return allFieldCfgIdSet;
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		//判断是否存在需要记录变更的规则
		for (DynamicObject entity : e.getDataEntities()) {
			Long ruleId = (Long) entity.getPkValue();
			// A key of 0 means a new rule, which has no stored version to diff against.
			if (ruleId != 0L) {
				if (entity.getBoolean("ischange")  &&
						QueryServiceHelper.exists("fah_evt_gen_rule", ruleId)) {//判断是否需要进行记录
					// The records of an earlier rule of the batch are saved before the next are built.
					saveRuleChange();
					updateRuleChangeDTO(entity);//规则基本信息变更
				}

			}
		}


	}

	/**
	 * 更新规则变更,
	 */
	void updateRuleChangeDTO(DynamicObject dataEntity) {
		Long ruleId = (Long) dataEntity.getPkValue();

		//查询最新的一条数据，如果为null-说明对应的规则是第一次编辑，需要创建一条新的数据
		List<RuleChangeHistoryDTO> result = RuleChangeHisDaoImpl.getRuleLastChange(ChangeRuleType.FAH_EVT_GEN_RULE,
				ruleId, 1);

		// No earlier history means a new record with EDIT type, the current user and time.
		if (result.isEmpty()) {
			//编辑模式；
			this.ruleChangeHistoryDTO = new RuleChangeHistoryDTO(
					UserServiceHelper.getCurrentUserId(),
					new Date(),
					ChangeType.EDIT,
					ChangeRuleType.FAH_EVT_GEN_RULE,
					ruleId
			);
		} else {
			//更新
			ruleChangeHistoryDTO = result.get(0);
			// Otherwise the latest record is reused as a template; e.g. a latest seqNo of 3 gives
			// 4 here.
			ruleChangeHistoryDTO.setSeqNo(ruleChangeHistoryDTO.getSeqNo() + 1); //序号加1
			ruleChangeHistoryDTO.setModifyTime(new Date());
			ruleChangeHistoryDTO.setModifyUserId(UserServiceHelper.getCurrentUserId());
		}
		//构造备份输入实体
		int ruleBackUpSeqNo = ruleChangeHistoryDTO.getRuleBackupSeqNo() + 1;
		ruleChangeHistoryDTO.setRuleBackupSeqNo(ruleBackUpSeqNo);
		// Clearing the key makes the reused record be written as a new row instead of updating the
		// latest one.
		ruleChangeHistoryDTO.setId(null);//清空主键
		ruleBackupHistoryDTO = new RuleBackupHistoryDTO(ChangeType.EDIT, ChangeRuleType.FAH_EVT_GEN_RULE, ruleId);
		ruleBackupHistoryDTO.setRuleBackupSeqNo(ruleBackUpSeqNo);
		// Filled below by header diffs keyed by field number and by entry diffs keyed by type
		// name, row seq and del, edit or add.
		Map<String, RuleChangeField> ruleChangeFields = ruleBackupHistoryDTO.getRuleChangeFields();
		//获取数据库中的原配置数据
		DynamicObject hisData = BusinessDataServiceHelper.loadSingle("fah_evt_gen_rule",
				new QFilter[] {new QFilter("id", "=", ruleId)});
		//获取所有元素的key+控件
		Map<String, ControlAp<?>> items = getItemsMap();
		// Used only to find each control's parent so the label can name its container.
		FormMetadata metadata = (FormMetadata) MetadataDao.readRuntimeMeta(
				MetadataDao.getIdByNumber("fah_evt_gen_rule", MetaCategory.Form), MetaCategory.Form);
		String splice = ResManager.loadKDString("下", "EventRuleSaveOp_3", "fi-ai-opplugin");
		String nullMsg = ResManager.loadKDString("<空>", "EventRuleSaveOp_1", "fi-ai-opplugin");
		// Only properties the platform marks as business-changed are recorded for the header.
		dataEntity.getDataEntityState().getBizChangedProperties().forEach(v -> {
			String number = v.getName();
			// Keeps the text before the first underscore, e.g. bizdim_id becomes bizdim, so it can
			// be looked up as a control key.
			number = number.split("_")[0];//下划线切割
			if ("status".equals(number) || "ischange".equals(number)) {//status、ischange不需要记录
				return;
			}
			// Properties without a form control of that key are not recorded.
			ControlAp<?> controlAp = items.get(number);
			if (controlAp != null) {

				ControlAp<?> parentControlAp = metadata.getItem(controlAp.getParentId());

				String name;
				//根据父类判断当前值是否为根节点
				if (parentControlAp == null || "fah_evt_gen_rule".equals(parentControlAp.getKey())) {
					name = "[" + controlAp.getName().toString() + "]";
				} else {
					name = "[" + parentControlAp.getName() + "]" + splice + "[" + controlAp.getName().toString() + "]";
				}
				RuleChangeField ruleChangeField = new RuleChangeField(
						name
						, false);
				ruleChangeField.setNumber(number);//对比字段
				//获取变更前后的信息
				//变更前
				if (StringUtils.isEmpty(hisData.get(v))) {
					// Empty values are shown as the loaded empty-value text instead of a blank.
					ruleChangeField.setBeforeValue(nullMsg);
				} else {
					ruleChangeField.setBeforeValue(String.valueOf(hisData.get(v)));
				}
				//变更后
				if (StringUtils.isEmpty(dataEntity.get(v))) {
					ruleChangeField.setAfterValue(nullMsg);
				} else {
					ruleChangeField.setAfterValue(String.valueOf(dataEntity.get(v)));
				}
				//变更类型
				ruleChangeField.setChangeType(ChangeType.EDIT);
				// Two properties that reduce to the same number, such as x and x_id, share one
				// key, so the later one wins.
				ruleChangeFields.put(number, ruleChangeField);
			}
		});
		//遍历所有集合中的属性
		String preFixName = "";
		// Only these entry fields are compared; all other row fields are ignored in the history.
		Set<String> compareFields = new HashSet<>();//需要对比的字段
		compareFields.add("entry_linetype");
		compareFields.add("entry_linetype_id");
		compareFields.add("entry_enable");
		addMultiAmtCPFld(compareFields);
		compareFields.add("bizdim");
		compareFields.add("bizdim_id");
		compareFields.add("relation");
		// Walks top-level collection properties and skips those that are not entries.
		for (ICollectionProperty property : dataEntity.getDataEntityType().getProperties().getCollectionProperties(false)) {
			if (!(property instanceof EntryProp)) {
				continue;
			}
			String key = property.getName();
			if (EVENT_RULE_LINE.equals(key)) {
				// The prefix comes from the advconap or advconap1 control label; any other entry
				// keeps the prefix from the previous entry, or empty if none came first.
				preFixName = String.valueOf(items.get("advconap").getName());
			} else if (DIM_EXTRACT.equals(key)) {
				preFixName = String.valueOf(items.get("advconap1").getName());
			}
			DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection(property);
			DynamicObjectCollection hisEntrys = hisData.getDynamicObjectCollection(property);
			compairEntryValue(entrys, hisEntrys, ruleChangeFields, preFixName, compareFields);
		}
		//重新加载配置数据作为备份
		EventRuleModelCfgCacheService cacheService = FAHBusinessDataCacheMgr.getInstance().getEventRuleModelCfgCacheService();
		// Reloads the rule config and stores it as fastjson text in the backup record.
		EventRuleModelCfg eventRuleModelCfg = cacheService.reloadFromResource(ruleId);
		ruleBackupHistoryDTO.setChangeBackup(JSON.toJSONString(eventRuleModelCfg));
	}

	/**
	 * 对单据体数据进行比较，获取变更记录
	 * @param entrys
	 * @param hisEntrys
	 * @param revisionFields
	 */
	private void compairEntryValue(DynamicObjectCollection entrys, DynamicObjectCollection hisEntrys, Map<String,
			RuleChangeField> revisionFields, String preFixName, Set<String> compareFields) {
		String splice = ResManager.loadKDString("下", "EventRuleSaveOp_3", "fi-ai-opplugin");
		String nullMsg = ResManager.loadKDString("<空>", "EventRuleSaveOp_1", "fi-ai-opplugin");
		DataEntityPropertyCollection properties = entrys.getDynamicObjectType().getProperties();
		// Current rows by id in order; matched rows are removed below, so what remains afterwards
		// are added rows.
		Map<Long, DynamicObject> newEntrysMap = new LinkedHashMap<>();
		for (DynamicObject entry : entrys) {
			newEntrysMap.put(entry.getLong("id"), entry);
		}
		for (DynamicObject hisEntry : hisEntrys) {
			Long id = hisEntry.getLong("id");
			DynamicObject newEntry = newEntrysMap.get(id);
			// A stored row with no current row of the same id was deleted.
			if (newEntry == null) {
				//被删除的数据
				int seq = hisEntry.getInt("seq");
				RuleChangeField entryField = new RuleChangeField(
						"[" + preFixName + "]" + splice + String.format(ResManager.loadKDString("第%s行"
								, "EventRuleSaveOp_2", "fi-ai-opplugin"), seq)
						, true);
				entryField.setChangeType(ChangeType.DEL);
				for (IDataEntityProperty v : properties) {
					if (!compareFields.contains(v.getName())) {
						continue;
					}
					String fieldName = null != v.getDisplayName() ? v.getDisplayName().toString() : v.getName();
					String name = "[" + preFixName + "]" + splice + String.format(ResManager.loadKDString("第%s行"
							, "EventRuleSaveOp_2", "fi-ai-opplugin"), seq) + "[" + fieldName + "]";
					RuleChangeField ruleChangeField = new RuleChangeField(
							name,
							false);
					// For a deleted row every compared field goes from its stored value to the
					// empty-value text.
					ruleChangeField.setAfterValue(nullMsg);
					// Basedata fields are shown by the referenced object's name rather than its
					// value.
					if (v instanceof BasedataProp) {
						if (null != hisEntry.getDynamicObject(v)) {
							ruleChangeField.setBeforeValue(hisEntry.getDynamicObject(v).getString("name"));
						} else {
							ruleChangeField.setBeforeValue(nullMsg);
						}
					} else {
						ruleChangeField.setBeforeValue(hisEntry.getString(v));
					}
					ruleChangeField.setChangeType(ChangeType.DEL);
					entryField.addField(ruleChangeField);
				}

				// The key joins entry type name, stored seq and del, e.g. seq 3 gives the type
				// name plus 3del.
				revisionFields.put(entrys.getDynamicObjectType().getName() + seq + "del", entryField);
			} else {
				newEntrysMap.remove(id);
				// An edited row is labelled with its current seq, which can differ from its stored
				// seq after rows move.
				int seq = newEntry.getInt("seq");
				RuleChangeField entryField = new RuleChangeField(
						"[" + preFixName + "]" + splice + String.format(ResManager.loadKDString("第%s行"
								, "EventRuleSaveOp_2", "fi-ai-opplugin"), seq)
						, true);
				entryField.setChangeType(ChangeType.EDIT);
				for (IDataEntityProperty v : properties) {
					if (!compareFields.contains(v.getName())) {
						continue;
					}
					String fieldName = null != v.getDisplayName() ? v.getDisplayName().toString() : v.getName();
					String name = "[" + preFixName + "]" + splice + String.format(ResManager.loadKDString("第%s行"
							, "EventRuleSaveOp_2", "fi-ai-opplugin"), seq) + "[" + fieldName + "]";
					String afterValue, beforeValue;
					RuleChangeField ruleChangeField = new RuleChangeField(
							name,
							false);
					ruleChangeField.setChangeType(ChangeType.EDIT);
					if (v instanceof BasedataProp) {
						if (StringUtils.isEmpty(newEntry.get(v))) {
							afterValue = nullMsg;
						} else {
							afterValue = newEntry.getDynamicObject(v).getString("name");
						}
						if (StringUtils.isEmpty(hisEntry.get(v))) {
							beforeValue = nullMsg;
						} else {
							beforeValue = hisEntry.getDynamicObject(v).getString("name");
						}
					} else {
						if (StringUtils.isEmpty(newEntry.get(v))) {
							afterValue = nullMsg;
						} else {
							afterValue = newEntry.getString(v);
						}
						if (StringUtils.isEmpty(hisEntry.get(v))) {
							beforeValue = nullMsg;
						} else {
							beforeValue = hisEntry.getString(v);
						}
					}
					// Equal before and after texts are skipped, so only changed fields are
					// recorded.
					if (StringUtils.isEquals(afterValue, beforeValue)) {
						continue;//比较前值，后值不一样才记录
					} else {
						ruleChangeField.setAfterValue(afterValue);
						ruleChangeField.setBeforeValue(beforeValue);
						entryField.addField(ruleChangeField);

					}
				}
				// A row with no changed compared fields adds no edit record.
				if (!entryField.getSonRevisionFields().isEmpty()) {
					revisionFields.put(entrys.getDynamicObjectType().getName() + seq + "edit", entryField);
				}
			}
		}
		//遍历剩余的新增数据
		if (!newEntrysMap.isEmpty()) {
			for (DynamicObject addEntry : newEntrysMap.values()) {
				//新增的数据
				int seq = addEntry.getInt("seq");
				RuleChangeField entryField = new RuleChangeField(
						"[" + preFixName + "]" + splice + String.format(ResManager.loadKDString("第%s行"
								, "EventRuleSaveOp_2", "fi-ai-opplugin"), seq)
						, true);
				entryField.setChangeType(ChangeType.ADD);
				for (IDataEntityProperty v : properties) {
					if (!compareFields.contains(v.getName())) {
						continue;
					}
					String fieldName = null != v.getDisplayName() ? v.getDisplayName().toString() : v.getName();
					String name = "[" + preFixName + "]" + splice + String.format(ResManager.loadKDString("第%s行"
							, "EventRuleSaveOp_2", "fi-ai-opplugin"), seq) + "[" + fieldName + "]";
					RuleChangeField ruleChangeField = new RuleChangeField(
							name,
							false);
					// For an added row every compared field goes from the empty-value text to its
					// current value.
					ruleChangeField.setBeforeValue(nullMsg);
					if (v instanceof BasedataProp) {
						if (null != addEntry.getDynamicObject(v)) {
							ruleChangeField.setAfterValue(addEntry.getDynamicObject(v).getString("name"));
						} else {
							ruleChangeField.setAfterValue(nullMsg);
						}
					} else {
						ruleChangeField.setAfterValue(addEntry.getString(v));
					}
					ruleChangeField.setChangeType(ChangeType.ADD);
					entryField.addField(ruleChangeField);
				}

				// Keyed by type name, current seq and add, alongside del and edit keys from the
				// loops above.
				revisionFields.put(entrys.getDynamicObjectType().getName() + seq + "add", entryField);
			}
		}

	}

	//获取Key键与form对应
	private Map<String, ControlAp<?>> getItemsMap() {
		// Maps every control key of the form to its control; a repeated key keeps the last
		// control.
		FormMetadata metadata = (FormMetadata) MetadataDao.readRuntimeMeta(
				MetadataDao.getIdByNumber("fah_evt_gen_rule", MetaCategory.Form), MetaCategory.Form);
		Map<String, ControlAp<?>> items = new HashMap<>(50);
		metadata.getItems().forEach(v -> {
			items.put(v.getKey(), v);
		});
		return items;
	}

	static void addMultiAmtFld(Set<Long> allFieldCfgIdSet, DynamicObject lineRule) {
		// Positions of the extra amount fields; e.g. positions {2, 3} add entry_amountid2,
		// entry_amountid3, entry_currencyid2 and entry_currencyid3 beside the base fields.
		int[] multiAmount = ParamUtils.getMultiAmountPos();
		allFieldCfgIdSet.add(lineRule.getLong("entry_amountid"));
		allFieldCfgIdSet.add(lineRule.getLong("entry_currencyid"));
		for (int idx : multiAmount) {
			allFieldCfgIdSet.add(lineRule.getLong("entry_amountid" + idx));
			allFieldCfgIdSet.add(lineRule.getLong("entry_currencyid" + idx));
		}
	}

	static void addMultiAmtCPFld(Set<String> compareFields) {
		// Adds the base amount and currency field names and their numbered variants from the same
		// positions, so diffs cover the same fields that addMultiAmtFld reads ids from.
		compareFields.add("entry_amount");
		compareFields.add("entry_amountid");
		compareFields.add("entry_currency");
		compareFields.add("entry_currencyid");
		int[] multiAmount = ParamUtils.getMultiAmountPos();
		for (int idx : multiAmount) {
			compareFields.add("entry_amount" + idx);
			compareFields.add("entry_amountid" + idx);
			compareFields.add("entry_currency" + idx);
			compareFields.add("entry_currencyid" + idx);
		}
	}
}
