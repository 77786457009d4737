/*
 * The kind of a recorded change: a rule or row added, edited or deleted. The history tables store the
 * constant name.
 */
package kd.fi.v2.fah.constant.enums.revisionlog;

public enum ChangeType {
    // 新增
    ADD,
    // 修改
    EDIT,
    // 删除
    DEL
}
