/*
 * Stand-in for the host platform: the multi-language value the store gives for a multi-language
 * field; toString() is the current locale's text.
 */
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String zhCN) {
        super(zhCN);
    }
}
