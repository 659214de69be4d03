/*
 * Holds the seven address parts of a destination as string fields, each created at construction so
 * none starts out null.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Address of a destination.
 */
public class DestinationField {
    public StringField country = new StringField();
    public StringField region = new StringField();
    public StringField zipCode = new StringField();
    public StringField city = new StringField();
    public StringField street = new StringField();
    public StringField houseNumber = new StringField();
    public StringField name = new StringField();
}
