/*
 * Stand-in for the host platform: the kinds of designer metadata.
 */
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form
}
