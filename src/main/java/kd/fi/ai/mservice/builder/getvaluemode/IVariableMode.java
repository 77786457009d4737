/*
 * A variable a value handle needs from the source bill.
 */
package kd.fi.ai.mservice.builder.getvaluemode;

public interface IVariableMode {

    /** The variable as written in the template. */
    String getVar();
}
