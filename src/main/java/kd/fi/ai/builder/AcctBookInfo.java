/*
 * The accounting book a voucher is built for. The business-info refresh builds no voucher, so it
 * hands over an empty one.
 */
package kd.fi.ai.builder;

public class AcctBookInfo {
}
