/*
 * One entry of a business voucher as the business-info refresh sees it: the voucher, the entry,
 * the source-bill row it came from, and which entity (and bill) holds that row.
 */
package kd.fi.v2.fah.dto;

public class BizVoucherRefreshDto {

    private Long id;
    private Long entryId;
    private Long sourceBillEntryId;
    // 来源单据上存放该行的实体（单据头、分录或子分录）标识
    private String sourceEntryKey;
    // 存放该行的单据（业务凭证的来源单据或模板的关联单据）
    private String relEntityKey;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Long getSourceBillEntryId() {
        return sourceBillEntryId;
    }

    public void setSourceBillEntryId(Long sourceBillEntryId) {
        this.sourceBillEntryId = sourceBillEntryId;
    }

    public String getSourceEntryKey() {
        return sourceEntryKey;
    }

    public void setSourceEntryKey(String sourceEntryKey) {
        this.sourceEntryKey = sourceEntryKey;
    }

    public String getRelEntityKey() {
        return relEntityKey;
    }

    public void setRelEntityKey(String relEntityKey) {
        this.relEntityKey = relEntityKey;
    }
}
