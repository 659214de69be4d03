/*
 * Groups the id, x and y of one touch as int fields, with state kept as a plain int.
 */
package com.bosch.myspin.keyboardlib;

/**
 * One touch point; state counts from 1.
 */
public class TouchPointField {
    public IntField id = new IntField();
    public IntField x = new IntField();
    public IntField y = new IntField();
    public int state;
}
