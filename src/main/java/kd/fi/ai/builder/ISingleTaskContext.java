/*
 * The context of one building task: the book, the source bill, the run and the source bill's
 * entity type, against which the value handles resolve their fields.
 */
package kd.fi.ai.builder;

import kd.bos.entity.MainEntityType;

public interface ISingleTaskContext {

    void setBookInfo(AcctBookInfo bookInfo);

    void setSourceBill(SourceBillInfo sourceBill);

    void setBuildVchContext(IBuildVchContext buildVchContext);

    IBuildVchContext getBuildVchContext();

    void setSrcEntityType(MainEntityType srcEntityType);

    MainEntityType getSrcEntityType();
}
