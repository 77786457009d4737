/*
 * Stand-in for the host platform: a text with one value per locale.
 */
package kd.bos.dataentity.entity;

public interface ILocaleString {

    /** The current locale's (zh_CN) text. */
    String getLocaleValue();
}
