/*
 * Builds the dialog's views in code: a padded vertical stack of the title, the message and a
 * horizontal button bar. Every public constructor ends in the private one and loads string
 * resources first, using the shared OK text for one-button dialogs. After construction only the
 * buttons change: their listeners, their visibility and, in setButton and setButtonListeners,
 * their text.
 */
package com.bosch.myspin.keyboardlib;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bosch.myspin.disconnected.ResourceIds;

import java.util.Locale;

/**
 * A dialog of the phone screens with a title, a message and one or two buttons. Setting the
 * button listeners with {@link #setButtonListener}, {@link #setButtonListeners},
 * {@link #setButton}, {@link #setOnConfirmListener} or {@link #setSecondButtonListener} shows the
 * dialog; {@link #setPositiveListener} and {@link #setNegativeListener} only set them. A button
 * without a listener dismisses the dialog.
 */
public class MySpinDialog extends Dialog {

    private final Locale locale;
    private final Button firstButton;
    private final Button secondButton;

    /**
     * One-button dialog.
     *
     * @param cancelable true if back and a touch outside close the dialog
     */
    public MySpinDialog(final Context context, final boolean cancelable, final int titleRes, final int messageRes) {
        // The first button gets the okButton text; the null second text hides the second button.
        this(context, cancelable, context.getString(titleRes), context.getString(messageRes),
                context.getString(ResourceIds.StringRes.okButton), null);
    }

    /**
     * Two-button dialog.
     *
     * @param cancelable true if back and a touch outside close the dialog
     */
    public MySpinDialog(final Context context, final boolean cancelable, final int titleRes, final int messageRes,
                        final int positiveRes, final int negativeRes) {
        this(context, cancelable, context.getString(titleRes), context.getString(messageRes),
                context.getString(positiveRes), context.getString(negativeRes));
    }

    /**
     * One-button dialog.
     *
     * @param cancelable true if back and a touch outside close the dialog
     */
    public MySpinDialog(final Context context, final boolean cancelable, final String title, final String message) {
        this(context, cancelable, title, message, context.getString(ResourceIds.StringRes.okButton), null);
    }

    private MySpinDialog(final Context context, final boolean cancelable, final String title, final String message,
                         final String firstText, final String secondText) {
        super(context);
        // Read once here, so getLocale keeps reporting this locale after the default changes.
        locale = Locale.getDefault();
        // Must come before setContentView, because a Dialog's window features have to be requested
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(cancelable);

        // 16 dp in pixels, truncated by the cast; for example, density 2.0 gives 32 px and density
        // 1.5 gives 24.
        final int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        final LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        final TextView titleView = new TextView(context);
        titleView.setTextSize(20);
        titleView.setText(title);
        root.addView(titleView);
        final TextView messageView = new TextView(context);
        // Vertical padding only, to space the message from the title and the buttons; the sides
        // come from the root's padding.
        messageView.setPadding(0, padding, 0, padding);
        messageView.setText(message);
        root.addView(messageView);

        final LinearLayout buttonBar = new LinearLayout(context);
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);
        firstButton = createButton(context, firstText);
        buttonBar.addView(firstButton);
        // The second button is always created, even without text, so the setters never meet null;
        // it is only hidden.
        secondButton = createButton(context, secondText);
        if (secondText == null) {
            secondButton.setVisibility(View.GONE);
        }
        buttonBar.addView(secondButton);
        root.addView(buttonBar);
        setContentView(root);
    }

    private Button createButton(final Context context, final String text) {
        final Button button = new Button(context);
        button.setText(text);
        // Default action is to dismiss. A listener set later replaces this one, so it must dismiss
        // the dialog itself if that is wanted.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dismiss();
            }
        });
        return button;
    }

    /**
     * @return the default locale at the time the texts were loaded
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * Sets the listeners of the two buttons and shows the dialog.
     */
    public void show(final View.OnClickListener firstListener, final View.OnClickListener secondListener) {
        // Delegates, so it also shows the dialog and may turn a hidden second button into a cancel
        // button.
        setButtonListeners(firstListener, secondListener);
    }

    /**
     * Shows the dialog without buttons; it can't be closed by the user.
     */
    public void showModal() {
        // Later setter calls restore neither cancelable nor the first button. Only
        // setButtonListeners makes the second button visible again.
        setCancelable(false);
        firstButton.setVisibility(View.GONE);
        secondButton.setVisibility(View.GONE);
        show();
    }

    /**
     * Sets the listener of the (first) button and shows the dialog.
     */
    public void setButtonListener(final View.OnClickListener listener) {
        // A null listener replaces the default dismiss, so the button then does nothing on click.
        firstButton.setOnClickListener(listener);
        show();
    }

    /**
     * Sets the listeners of the first and the second button and shows the dialog.
     */
    public void setButtonListeners(final View.OnClickListener firstListener, final View.OnClickListener secondListener) {
        firstButton.setOnClickListener(firstListener);
        secondButton.setOnClickListener(secondListener);
        // A one-button dialog given a second listener gets a cancel button for it.
        if (secondButton.getVisibility() == View.GONE) {
            // Visibility is the only sign of a one-button dialog. A dialog built with two texts
            // keeps its second text, while one shown with showModal gets the cancel text here.
            secondButton.setText(ResourceIds.StringRes.cancel);
            secondButton.setVisibility(View.VISIBLE);
        }
        show();
    }

    /**
     * Sets the listener and the text of the (first) button and shows the dialog.
     */
    public void setButton(final View.OnClickListener listener, final int textRes) {
        // The text is set before the listener, because setButtonListener shows the dialog right
        // away.
        firstButton.setText(textRes);
        setButtonListener(listener);
    }

    /**
     * Same as {@link #setButtonListener(View.OnClickListener)}.
     */
    public void setOnConfirmListener(final View.OnClickListener listener) {
        setButtonListener(listener);
    }

    /**
     * Sets the listener of the second button and shows the dialog.
     */
    public void setSecondButtonListener(final View.OnClickListener listener) {
        secondButton.setOnClickListener(listener);
        // Unlike setButtonListeners, it leaves a hidden second button hidden, so on a one-button
        // dialog the listener cannot be clicked.
        show();
    }

    /**
     * Sets the listener of the first button; the dialog is shown with {@link #show()}.
     */
    public void setPositiveListener(final View.OnClickListener listener) {
        firstButton.setOnClickListener(listener);
    }

    /**
     * Sets the listener of the second button; the dialog is shown with {@link #show()}.
     */
    public void setNegativeListener(final View.OnClickListener listener) {
        // Leaves the second button's visibility alone; on a one-button dialog it stays hidden
        // unless setButtonListeners later shows it.
        secondButton.setOnClickListener(listener);
    }
}
