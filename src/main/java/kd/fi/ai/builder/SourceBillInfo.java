/*
 * The source bill a voucher is built from. The business-info refresh reads the bill rows itself, so
 * it hands over an empty one.
 */
package kd.fi.ai.builder;

public class SourceBillInfo {
}
