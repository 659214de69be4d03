/*
 * Holds the position and width of one soft key and its 1-based index.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Position of one soft key; index counts from 1.
 */
public class KeyLayoutEntry {
    public IntField left = new IntField();
    public IntField top = new IntField();
    public IntField width = new IntField();
    public int index;
}
