/*
 * A plain-text, single-line edit field that the bridge uses as the car keyboard's input target.
 */
package com.bosch.myspin.htmlcontainer;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

/**
 * Hidden single line edit field behind the web view. While a web page field is edited it holds
 * the focus, so the car keyboard types into it; the {@link MySpinBridge} passes the text and the
 * editor action on to the page.
 */
public class ImeEditText extends EditText {

    public ImeEditText(Context context) {
        super(context);
        // Single line, so the enter key raises an editor action instead of inserting a line break.
        setSingleLine(true);
        setInputType(InputType.TYPE_CLASS_TEXT);
    }
}
