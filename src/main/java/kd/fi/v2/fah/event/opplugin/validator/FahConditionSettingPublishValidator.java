/*
 * Checks the condition-value settings before publish, one entity at a time. validateEntryEntity
 * walks the entry rows once, reporting row-level errors as it goes. During that walk it builds,
 * for each node, the fields and operators chosen, plus the set of referenced next nodes and the
 * value-setting branches. It then checks those collections and finally calls checkEntryCfgSet.
 * That last step is skipped for the dispatch-scheme usage; otherwise it compares the cfgjson
 * branch configuration against the target-field columns, so every row ending in a value setting
 * has an entry for each column.
 */
package kd.fi.v2.fah.event.opplugin.validator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.CollectionUtils;
import kd.fi.v2.fah.autogen.enums.conditions.FahMulConditionUsageEnum;
import kd.fi.v2.fah.constant.enums.ConditionOperatorCodeEnum;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.util.FahConditionSettingUtil;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 条件取值设置发布校验器
 *
 */
public class FahConditionSettingPublishValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            validateEntryEntity(dataEntity);
        }
    }

    /**
     * Every row must set exactly one of value setting and next node, and at least one value
     * setting must exist. Each node may use one field and one operator. An operator other than
     * equal may appear on only one row of a node. Each next node must name a node that has a
     * field.
     */
    protected void validateEntryEntity(ExtendedDataEntity dataEntity) {
        DynamicObjectCollection entryEntity = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
        // An empty entry list returns before any check, so it raises neither the no-branch error
        // nor any of the checkEntryCfgSet errors.
        if (entryEntity.isEmpty()) {
            return;
        }

        // fieldmap maps a node code to its distinct fields. oprmap maps a node code to operator to
        // the seq values of its rows. valueSettingMap maps a branch id to a row position.
        // nextNodes keeps every referenced next node. All four are rebuilt for each entity.
        Map<String, Set<String>> fieldmap = new HashMap<>(entryEntity.size());
        Map<String, Map<String, Set<Integer>>> oprmap = new HashMap<>(entryEntity.size());
        Map<Long, Integer> valueSettingMap = new HashMap<>(entryEntity.size());
        Set<String> nextNodes = new HashSet<>(entryEntity.size());
        // 校验字段与比较符字段是否唯一
        Integer seq = 1;
        for (DynamicObject row : entryEntity) {
            String entryType = row.getString("entrytype");
            // Only rows of entry type 0 carry a field and an operator. Other rows still go through
            // the next-node and value-setting checks below.
            if ("0".equals(entryType)) {
                String field = row.getString("field");
                String operator = row.getString("operator");
                if (StringUtils.isEmpty(field)) {
                    this.addErrorMessage(dataEntity,
                            (ResManager.loadKDString("第%s行未选择字段。",
                                    "FahConditionSettingPublishValidator_1",
                                    "fi-ai-opplugin",
                                    new Object[]{String.valueOf(seq)})));
                } else {
                    // Rows without a field are not registered. A node whose rows all lack a field
                    // is therefore missing from fieldmap, and any next node pointing at it also
                    // fails.
                    fieldmap.computeIfAbsent(row.getString("node"), k -> new HashSet<>(8))
                            .add(field);
                }

                if (StringUtils.isEmpty(operator)) {
                    this.addErrorMessage(dataEntity,
                            (ResManager.loadKDString("第%s行未选择比较符。",
                                    "FahConditionSettingPublishValidator_2",
                                    "fi-ai-opplugin",
                                    new Object[]{String.valueOf(seq)}
                            )));
                } else {
                    oprmap.computeIfAbsent(row.getString("node"), k -> new HashMap<>(8))
                            .computeIfAbsent(operator.trim(), k -> new HashSet<>())
                            .add(row.getInt("seq"));
                }
            }

            String nextnode = row.getString("nextnode");
            if (StringUtils.isNotEmpty(nextnode)) {
                nextNodes.add(nextnode);
            }

            // A value setting of 0 is treated as not set.
            long branchId = row.getLong("valuesetting");
            boolean hasValueSetting = branchId != 0;
            boolean hasNextNode = StringUtils.isNotEmpty(row.getString("nextnode"));
            if (hasValueSetting && hasNextNode) {
                this.addErrorMessage(dataEntity,
                        (ResManager.loadKDString("第%s行，取值设置与下一节点编码只能设置一个。",
                                "FahConditionSettingPublishValidator_3",
                                "fi-ai-opplugin",
                                new Object[]{String.valueOf(seq)}
                        )));
            }
            if (!hasValueSetting && !hasNextNode) {
                this.addErrorMessage(dataEntity,
                        (ResManager.loadKDString("第%s行，取值设置与下一节点编码都未设置。",
                                "FahConditionSettingPublishValidator_4",
                                "fi-ai-opplugin",
                                new Object[]{String.valueOf(seq)}
                        )));
            }
            if (hasValueSetting) {
                // A branch id repeated on several rows keeps only the last position. This map is
                // only tested for emptiness below.
                valueSettingMap.put(branchId, seq);
            }
            seq++;

        }
        if (valueSettingMap.isEmpty()) {
            this.addErrorMessage(dataEntity,
                    (ResManager.loadKDString("没有可用的条件取值分支。",
                            "FahConditionSettingPublishValidator_5",
                            "fi-ai-opplugin",
                            new Object[]{})));
        }

        // A node with two different fields across its rows is reported once, however many rows it
        // has.
        for (Map.Entry<String, Set<String>> entry : fieldmap.entrySet()) {
            if (entry.getValue().size() > 1) {
                this.addErrorMessage(dataEntity,
                        (ResManager.loadKDString("节点编码“%1$s”不允许选择多个字段。",
                                "FahConditionSettingPublishValidator_6",
                                "fi-ai-opplugin",
                                new Object[]{entry.getKey()}
                        )));
            }
        }

        for (Map.Entry<String, Map<String, Set<Integer>>> entry : oprmap.entrySet()) {
            if (entry.getValue().size() > 1) {
                this.addErrorMessage(dataEntity,
                        (ResManager.loadKDString("节点编码“%1$s”不允许选择多个比较符。",
                                "FahConditionSettingPublishValidator_7",
                                "fi-ai-opplugin",
                                new Object[]{entry.getKey()}
                        )));
            }

            for (Map.Entry<String, Set<Integer>> stringSetEntry : entry.getValue().entrySet()) {
                // Example: a node with one non-equal operator on rows 2 and 3 fails here, and the
                // equal operator on rows 2 and 3 passes. Equal on row 2 with another operator on
                // row 3 fails only the one-operator check above, since each operator then has a
                // single row.
                if (!((ConditionOperatorCodeEnum.Equal.getKey()).equals(stringSetEntry.getKey())) && (stringSetEntry.getValue().size() > 1)) {
                    this.addErrorMessage(dataEntity,
                            (ResManager.loadKDString("节点编码“%1$s”比较符不为“等于”，不允许配置多行。",
                                    "FahConditionSettingPublishValidator_8",
                                    "fi-ai-opplugin",
                                    new Object[]{entry.getKey()}
                            )));
                }
            }
        }

        // Next-node codes are matched only against fieldmap keys, that is, nodes with at least one
        // condition row that has a field.
        for (String nextNode : nextNodes) {
            if (!fieldmap.containsKey(nextNode)) {
                this.addErrorMessage(dataEntity,
                        (ResManager.loadKDString("节点编码“%s”不存在，请重新填写下一节点编码。",
                                "FahConditionSettingPublishValidator_9",
                                "fi-ai-opplugin",
                                new Object[]{nextNode}
                        )));
            }
        }

        // 校验条件取值字段映射表
        this.checkEntryCfgSet(dataEntity);
    }

    /**
     * Reports rows whose branch has no configuration in cfgjson, and columns that a branch leaves
     * unset. It runs after the row checks even when those already failed.
     */
    protected void checkEntryCfgSet(ExtendedDataEntity dataEntity) {
        DynamicObject entity = dataEntity.getDataEntity();
        //用途
        FahMulConditionUsageEnum usageEnum = FahMulConditionUsageEnum.parseByCode(entity.getString("usage"));
        // Entities whose usage parses to DISPATCH_SCHEME skip this whole check.
        if (FahMulConditionUsageEnum.DISPATCH_SCHEME != usageEnum) {
            //JSON格式
            String allTargetFieldCfgMapStr = entity.getString("cfgjson");
            //构造目标字段配置Map
            Map<String, Map<String, DynamicExtractFieldValueSetData>> allTargetFieldCfgMap;
            if (StringUtils.isNotEmpty(allTargetFieldCfgMapStr)) {
                // The JSON is read as branch id text, mapped to target-field key, mapped to its
                // value setting. A blank cfgjson gives an empty map, so every row without a next
                // node then reports a missing value setting.
                allTargetFieldCfgMap = JSON.parseObject(allTargetFieldCfgMapStr, new TypeReference<Map<String, Map<String, DynamicExtractFieldValueSetData>>>() {
                });
            } else {
                allTargetFieldCfgMap = new HashMap<>(8);
            }

            //获取目标字段列表，构造为Map
            Map<String, String> columnDisplayNameMap = FahConditionSettingUtil.getTargetFieldColumnDisplayNameMap(entity);

            DynamicObjectCollection entity_collection = entity.getDynamicObjectCollection("entryentity");

            for (DynamicObject row : entity_collection) {
                boolean hasNextNode = StringUtils.isNotEmpty(row.getString("nextnode"));
                // Rows that route to a next node end no branch and need no value setting.
                if (hasNextNode) {
                    continue;
                }

                long branchId = row.getLong("valuesetting");
                // Branch ids are looked up as decimal text because JSON object keys are strings.
                Map<String, DynamicExtractFieldValueSetData> targetFieldCfgMap = allTargetFieldCfgMap.get(String.valueOf(branchId));
                //是否配置了取值设置
                if (null == targetFieldCfgMap) {
                    this.addErrorMessage(dataEntity,
                            (ResManager.loadKDString("第“%s”行未配置取值设置。",
                                    "FahConditionSettingPublishValidator_11",
                                    "fi-ai-opplugin",
                                    new Object[]{String.valueOf(row.getInt("seq"))}
                            )));
                    // Without a branch map there is nothing to compare the columns with, so the
                    // row moves on after one error.
                    continue;
                }

                List<String> notCfgColumnList = new ArrayList<>();

                // Example: columns a and b shown as A and B, with only a configured for the
                // branch, report B for that row. All missing names of a row share one message,
                // joined with the ideographic comma.
                for (Map.Entry<String, String> columnDisplayNameMapEntry : columnDisplayNameMap.entrySet()) {
                    String targetFieldKey = columnDisplayNameMapEntry.getKey();
                    String columnDisplayName = columnDisplayNameMapEntry.getValue();

                    DynamicExtractFieldValueSetData valueSetData = targetFieldCfgMap.get(targetFieldKey);
                    if (null == valueSetData) {
                        notCfgColumnList.add(columnDisplayName);
                    }
                }

                if (CollectionUtils.isNotEmpty(notCfgColumnList)) {
                    //列显示名，以顿号分隔
                    this.addErrorMessage(dataEntity,
                            (ResManager.loadKDString("第“%1$s”行“%2$s”未配置取值设置。",
                                    "FahConditionSettingPublishValidator_12",
                                    "fi-ai-opplugin",
                                    new Object[]{String.valueOf(row.getInt("seq")), String.join("、", notCfgColumnList)}
                            )));
                }
            }

        }
    }

}
