/*
 * Stand-in for the host platform: a property whose value is a collection of rows (an entry or a
 * multi-select base-data field).
 */
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {
}
