/*
 * Unchecked exception that carries an int type code beside its message; getType returns it, and
 * two code constants are defined.
 */
package com.rennoren.fullpolytope;

public class BadPolyException extends RuntimeException {

    static public final int TYP_DUAL_BADPLANE = 1;
    static public final int TYP_DUAL_BADORIGIN = 2;
    private int type;

    public BadPolyException (String msg, int type) {
        super (msg);
        this.type = type;
    }

    public int getType() { return type; }

}
