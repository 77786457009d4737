/*
 * Data access of the business dimension combinations (fah_biz_dimgrp): which event line types other
 * combinations already use, which event rules use a combination, and the group data to remove with
 * a deleted combination. Obtained through DaoFactory.
 */
package kd.fi.v2.fah.dao.event;

import java.util.List;
import java.util.Set;

public interface FahBizDimComDao {

    /**
     * 返回 lineTypeIds 中已被其他业务维度组合（id 不在 excludeCombinationIds 中）选用的事件行类型；无则为空集合。
     */
    Set<Long> getQuoEventLineType(Set<Long> lineTypeIds, List<Long> excludeCombinationIds);

    /**
     * 引用该业务维度组合的事件规则，每条为 {编码, 名称}，按编码排序；无则为空列表。
     */
    List<String[]> getQuoteEventRuleValueById(Long combinationId);

    /**
     * 删除这些业务维度组合下各分组（fah_biz_dimgroup）的分组数据，须在删除分组之前调用。
     */
    void deleteGroupDataByDimGrpId(Set<Long> combinationIds);
}
