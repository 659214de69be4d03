package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosch.myspin.connectedcommon.scroll.MySpinScrollableRecyclerView;
import com.bosch.myspin.connectedcommon.scroll.ScrollBar;
import com.bosch.myspin.connectedcommon.scroll.adapter.ScrollableListAdapter;

/**
 * Factory class for creation of M-Spin compatible dialogs, according to the
 * design guidelines.
 */
public class DialogFactory {

    /**
     * Creates a dialog whose height is dependent on the content.
     * The dialog returned is still the most basic dialog implementation to be used.
     * It may only have a message-text and one button.
     * For other, more complex dialogs use the following
     * builders.
     *
     * @param context Context to create the dialog on.
     * @return Dialog for custom content.
     */
    public static MessageDialogBuilder newMessageDialog(Context context, int theme) {
        // One button slot, so create() picks the one-button layout. The header is four cards high
        // at the fixed dialog width set by ThickBottomDialogBuilder.
        return new MessageDialogBuilder(context, theme, 1);
    }

    /**
     * Creates a dialog whose height is dependent on the content.
     * The dialog returned is still the most basic dialog implementation to be used.
     * It may only have a message-text and two buttons.
     * For other, more complex dialogs use the following
     * builders.
     *
     * @param context Context to create the dialog on.
     * @return Dialog for custom content.
     */
    public static MessageDialogBuilder newTitledMessageDialog(Context context, int theme) {
        // Two button slots, so create() picks the two-button layout. Both buttons must be set
        // before create(), otherwise it throws.
        return new MessageDialogBuilder(context, theme, 2);
    }

    /**
     * Creates a dialog with a custom button and a bottom sheet as content.
     * It may only have a message-text, an icon and one button.
     *
     * @param context Context to create the dialog on.
     * @return Dialog for custom content.
     */
    public static IconDialogBuilder newIconDialog(Context context, int theme) {
        // Single button. The chain runs through BottomDialogBuilder, so the header fills
        // getMaxCards() cards and the button bar sticks to the bottom.
        return new IconDialogBuilder(context, theme);
    }

    /**
     * Creates a dialog with custom content below a header with message text.
     * The Dialog has fixed buttons and its height is limited to 4 positions on the m-spin screen
     * to follow the design guidelines.
     *
     * @param context Context to create the dialog on.
     * @return Dialog for custom content.
     */
    public static CustomViewDialogBuilder newCustomViewDialog(Context context, int theme) {
        // One button. The custom view goes between the text and the button bar of the four-card
        // message dialog.
        return new CustomViewDialogBuilder(context, theme);
    }

    /**
     * Creates a list dialog with custom content below a header.
     * The Dialog has a fixed button and its list height is limited so that three
     * positions on the m-spin screen stay free.
     *
     * @param context Context to create the dialog on.
     * @return Dialog for custom content.
     */
    public static ListDialogBuilder newListDialog(Context context, int theme) {
        // One button. setAdapter must be called before create(), which reads the adapter's item
        // count without a null check.
        return new ListDialogBuilder(context, theme);
    }

    /**
     * Creates a dialog with text below an optional header with message text.
     * The Dialog has no buttons and fills the full height.
     *
     * @param context Context to create the dialog on.
     * @return Dialog for custom content.
     */
    public static FramedTextDialogBuilder newFramedTextDialog(Context context, int theme) {
        // No ButtonDialogBuilder is in this chain, so there are no button slots and setButton is
        // not available.
        return new FramedTextDialogBuilder(context, theme);
    }

    /**
     * Basic class for building dialogs.
     */
    private static class DialogBuilder {

        /**
         * Subclasses read this for resources, layout direction and inflation.
         */
        protected Context context;

        /**
         * Theme of the dialog.
         */
        private int theme;

        /**
         * Creates a new Builder.
         *
         * @param context to create the dialog.
         */
        DialogBuilder(Context context, int theme) {
            this.context = context;
            this.theme = theme;
        }

        /**
         * Creates the dialog. This method must be overridden by every subclass to return the
         * appropriate dialog configuration.
         *
         * @return dialog
         * @throws IllegalArgumentException if dialog can not create, e.g. when wrong parameters are
         *                                  set.
         */
        public FocusAwareDialog create() throws IllegalArgumentException {
            // Every call makes a new dialog. View fields that subclasses set in create() then
            // point at the latest one.
            FocusAwareDialog dialog = new FocusAwareDialog(context, theme);
            // This must stay before the setContentView calls in the subclasses, because
            // Window.requestFeature throws once content has been added.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // allow the dialog to be cancelled
            dialog.setCancelable(true);
            // just return the empty dialog here.
            return dialog;
        }

        /**
         * Creates the dialog, the same as {@link #create()}.
         *
         * @return dialog
         */
        public FocusAwareDialog build() throws IllegalArgumentException {
            return create();
        }
    }

    /**
     * Interface for Button-Click-Listeners.
     */
    public interface OnButtonClickListener
    {
        /**
         * Method executed when a button has been clicked.
         * @param dialog the dialog the button is contained in
         * @param which the index of the button which was clicked.
         */
        void onClick(FocusAwareDialog dialog, final int which);
    }

    /**
     * Class saving the info of one Button.
     * This serves as an simple value-object for button parameters, saving them until the creation.
     */
    private static class ButtonInfo
    {
        private CharSequence text;
        /**
         * Null keeps the layout's text color; the layout builders only call setTextColor for
         * non-null values.
         */
        private Integer color;
        /**
         * This is invoked on every click without a null check, so it must be set for every button.
         */
        private DialogFactory.OnButtonClickListener listener;
        /**
         * The layout builders use this to choose the initial focus view, and the click handler
         * dismisses the dialog after the listener when it is set.
         */
        private boolean dismissOnClick;

        /**
         * Creates a new Instance of the Button-Info class.
         * @param text text of the Button
         * @param color the color to be set for the button.
         *              If null, the default color is selected.
         * @param listener Listener to attach to the button.
         * @param dismissOnClick true, if the button should dismiss the dialog on click.
         */
        private ButtonInfo(CharSequence text,
                           Integer color,
                           OnButtonClickListener listener,
                           boolean dismissOnClick){
            this.text = text;
            this.color = color;
            this.listener = listener;
            this.dismissOnClick = dismissOnClick;
        }

        private CharSequence getText() {
            return text;
        }

        private Integer getColor() {
            return color;
        }

        private OnButtonClickListener getListener() {
            return listener;
        }

        private boolean isDismissOnClick() {
            return dismissOnClick;
        }
    }

    /**
     * Base class for Dialogs with Buttons.
     * Subclasses of this class can use the buttons defined here in their layouts.
     */
    public static class ButtonDialogBuilder extends DialogBuilder {

        /**
         * These views are assigned during create() and read by subclass create() methods after
         * super.create(). They are null until then.
         */
        View headerView;
        ImageView iconView;
        View buttonBar;
        TextView titleView;
        RelativeLayout contentLayout;
        /**
         * Null leaves the title view as the layout defines it. When set, the title is shown, and
         * some subclasses stack their content below it.
         */
        String message;

        /**
         * Info-Objects for the buttons of this DialogBuilder.
         * This holds the values for the buttons until the Dialog is built from it.
         */
        private ButtonInfo[] buttonInfos;

        /**
         * Creates a new Builder.
         *
         * @param context context to create the dialog on.
         * @throws IllegalArgumentException
         */
        private ButtonDialogBuilder(Context context, int theme, int buttonCount) throws IllegalArgumentException {
            // The slot count fixed here decides the layout in create(): 1 gives the one-button
            // layout and 2 gives the two-button layout.
            super(context, theme);
            // init the buttonInfos with the needed size
            buttonInfos = new ButtonInfo[buttonCount];
            // only dialogs with 0-2 buttons are allowed
            if (buttonCount < 0 || buttonCount > 2) {
                // Values above 2 end here; create() additionally rejects 0.
                throw new IllegalArgumentException("Invalid number of buttons:" + buttonCount + " - Dialog supports only between 0 and 2 Buttons");
            }
        }

        /**
         * Sets the Message Text to be shown in the Dialog title.
         * @param message Message-text
         * @return current builder for chaining further calls
         */
        public ButtonDialogBuilder setMessage(String message){
            // This returns ButtonDialogBuilder, so in a chain, subclass setters such as setText or
            // setIcon must come before this call.
            this.message = message;
            return this;
        }

        /**
         * Sets the text of the title card, the same as {@link #setMessage(String)}.
         * @param title title text
         * @return current builder for chaining further calls
         */
        public ButtonDialogBuilder setTitle(String title) {
            return setMessage(title);
        }

        /**
         * Sets a Button of the Dialog, the same as
         * {@link #setButton(int, CharSequence, OnButtonClickListener, boolean)}.
         * @return current builder for chaining further calls
         */
        public ButtonDialogBuilder addButton(final int index,
                                             CharSequence text,
                                             OnButtonClickListener listener,
                                             boolean dismissOnClick) throws IllegalArgumentException {
            return setButton(index, text, listener, dismissOnClick);
        }

        /**
         * Sets a Button of the Dialog with a text color that may be null, the same as
         * {@link #setButton(int, CharSequence, Integer, OnButtonClickListener, boolean)}.
         * @return current builder for chaining further calls
         */
        public ButtonDialogBuilder addButton(final int index,
                                             CharSequence text,
                                             Integer color,
                                             OnButtonClickListener listener,
                                             boolean dismissOnClick) throws IllegalArgumentException {
            return setButton(index, text, color, listener, dismissOnClick);
        }

        /**
         * Sets a Button of the Dialog with the given text color.
         * @return current builder for chaining further calls
         */
        public ButtonDialogBuilder addColoredButton(final int index,
                                                    CharSequence text,
                                                    int color,
                                                    OnButtonClickListener listener,
                                                    boolean dismissOnClick) throws IllegalArgumentException {
            return setButton(index, text, Integer.valueOf(color), listener, dismissOnClick);
        }

        /**
         * Sets a Button of the Dialog.
         * the button is saved in a {@link com.bosch.myspin.keyboardlib.DialogFactory.ButtonInfo} object
         * to be created when the dialog builds.
         * @param index Index of the Button, based on the supported buttons of the builder.
         *              Allowed values between 0 and the size of the {@link ButtonInfo} array.
         * @param text text of the Button.
         * @param listener Listener to attach to the button.
         * @param dismissOnClick true, if the button should dismiss the dialog on click.
         * @return current builder for chaining further calls
         * @throws IllegalArgumentException if index is out of bounds
         */
        public ButtonDialogBuilder setButton(final int index,
                               CharSequence text,
                               OnButtonClickListener listener,
                               boolean dismissOnClick) throws IllegalArgumentException{
            // A null color keeps the layout's default text color.
            return setButton(index, text, null, listener, dismissOnClick);
        }


        /**
         * Sets a Button of the Dialog.
         * the button is saved in a {@link com.bosch.myspin.keyboardlib.DialogFactory.ButtonInfo} object
         * to be created when the dialog builds.
         * @param index Index of the Button, based on the supported buttons of the builder.
         *              Allowed values between 0 and the size of the {@link ButtonInfo} array.
         * @param text text of the Button.
         * @param color color of the text to be set for this Button. May be null.
         * @param listener Listener to attach to the button.
         * @param dismissOnClick true, if the button should dismiss the dialog on click.
         * @return current builder for chaining further calls
         * @throws IllegalArgumentException if index is out of bounds
         */
        public ButtonDialogBuilder setButton(final int index,
                                   CharSequence text,
                                   Integer color,
                                   OnButtonClickListener listener,
                                   boolean dismissOnClick) throws IllegalArgumentException{
            // The index is bounded by the slot count from the constructor, so a one-button builder
            // only accepts 0. Setting an index again replaces the earlier button.
            if (index < 0 || index >= buttonInfos.length) {
                throw new IllegalArgumentException("Invalid Button Index:" + index + " - Dialog supports " + buttonInfos.length + " Buttons");
            }
            buttonInfos[index] = new ButtonInfo(text, color, listener, dismissOnClick);
            return this;
        }

        /**
         * Build a layout with two buttons based on the set data.
         * @param dialog The Dialog to build.
         */
        private void buildTwoButtonLayout(final FocusAwareDialog dialog) {
            // format any message
            TextFormatter formatter = TextFormatter.getInstance();

            // set title layout view with button bar
            dialog.setContentView(AppResources.layout.twoButtonDialog);
            // get header and root view
            headerView = dialog.findViewById(AppResources.id.header);;
            // The header is handed to the dialog as root view for motion event handling.
            dialog.setRootView(headerView);
            // get the content layout
            contentLayout = (RelativeLayout) dialog.findViewById(AppResources.id.content);

            // get card size based on DPI; required for setting button height.
            float cardSize = DisplayUtils.getCardSize();

            // if message is set, set text in dialog and make it visible
            titleView = (TextView) dialog.findViewById(AppResources.id.title);
            // Title and icon are both one card high, and the icon is a square of card by card.
            // With a card size of 96.6 the cast gives 96 px.
            iconView = (ImageView)dialog.findViewById(AppResources.id.icon);
            // strict title height
            titleView.getLayoutParams().height = (int)cardSize;
            // strict the icon size
            iconView.getLayoutParams().width = (int)cardSize;
            iconView.getLayoutParams().height = (int)cardSize;

            // Without a message, the title keeps the visibility defined in the layout.
            if (message != null) {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(message);
            }

            // get button bar and set the right height for it
            buttonBar = dialog.findViewById(AppResources.id.buttonBar);
            // The button bar is also exactly one card high.
            buttonBar.getLayoutParams().height = (int)cardSize;

            // get the button infos set for this dialog
            final ButtonInfo firstInfo = buttonInfos[0];
            // Both slots must be filled; the order of the setButton calls does not matter.
            final ButtonInfo secondInfo = buttonInfos[1];
            // check that enough button infos have been set
            // required to have exactly 2.
            if (firstInfo == null || secondInfo == null) {
                throw new IllegalArgumentException("No enough buttons are set. Expected: " + buttonInfos.length + " Buttons");
            }


            // get the buttons from layout
            final Button firstButton = (Button)dialog.findViewById(AppResources.id.firstButton);
            final Button secondButton = (Button)dialog.findViewById(AppResources.id.secondButton);

            // apply listeners and texts

            // one listener for both buttons
            View.OnClickListener listener = new View.OnClickListener() {
                // The listener compares against the captured button instances. The index passed on
                // matches the index used in setButton.
                @Override
                public void onClick(View v) {
                    // cannot use switch-case here
                    if (v == firstButton) {
                        firstInfo.getListener().onClick(dialog, 0);
                        if (firstInfo.isDismissOnClick()) {
                            dialog.dismiss();
                        }
                    }
                    else if (v == secondButton) {
                        secondInfo.getListener().onClick(dialog, 1);
                        if (secondInfo.isDismissOnClick()) {
                            dialog.dismiss();
                        }
                    }
                }
            };

            // Button texts pass through the shared TextFormatter before they are displayed.
            firstButton.setText(formatter.format(firstInfo.getText()));
            firstButton.setOnClickListener(listener);

            secondButton.setText(formatter.format(secondInfo.getText()));
            secondButton.setOnClickListener(listener);

            // if any Button dismisses the dialog on click, set it as initial focus.
            if (firstInfo.isDismissOnClick()) {
                // If both buttons dismiss, the first one wins. If neither does, no initial focus
                // view is set and setFocusEnabled focuses nothing.
                dialog.setInitialFocusView(firstButton);
            }
            else if (secondInfo.isDismissOnClick()) {
                dialog.setInitialFocusView(secondButton);
            }

            // set text colors if present
            if (firstInfo.getColor() != null) {
                firstButton.setTextColor(firstInfo.getColor());
            }
            if (secondInfo.getColor() != null) {
                secondButton.setTextColor(secondInfo.getColor());
            }

            // reorder focus so that always first button is before second, independent of RTL or LTR
            firstButton.setNextFocusForwardId(secondButton.getId());
            // In RTL the first button sits to the right of the second, so the right and left
            // arrows are swapped. The forward order stays first to second.
            if (context.getResources().getConfiguration().getLayoutDirection() == View
                    .LAYOUT_DIRECTION_RTL) {
                secondButton.setNextFocusRightId(firstButton.getId());
                firstButton.setNextFocusLeftId(secondButton.getId());
            } else {
                firstButton.setNextFocusRightId(secondButton.getId());
                secondButton.setNextFocusLeftId(firstButton.getId());
            }
        }


        /**
         * Build a layout with one button based on the set data.
         * @param dialog The Dialog to build.
         */
        private void buildOneButtonLayout(final FocusAwareDialog dialog) {
            // format any message
            TextFormatter formatter = TextFormatter.getInstance();

            // set title layout view with button bar
            dialog.setContentView(AppResources.layout.oneButtonDialog);

            // get the header view and set it as root view for motion event handling.
            headerView = dialog.findViewById(AppResources.id.header);
            dialog.setRootView(headerView);
            // get the content layout and set a minimum size
            float cardSize = DisplayUtils.getCardSize();
            contentLayout = (RelativeLayout) dialog.findViewById(AppResources.id.content);
            // The content card is at least three cards high; for a card size of 80.5 that is
            // 241.5, truncated to 241 px.
            contentLayout.setMinimumHeight((int)(cardSize * 3));

            // if message is set, set text in dialog and make it visible
            titleView = (TextView) dialog.findViewById(AppResources.id.title);
            iconView = (ImageView)dialog.findViewById(AppResources.id.icon);
            // strict title height
            titleView.getLayoutParams().height = (int)cardSize;
            // strict the icon size
            iconView.getLayoutParams().width = (int)cardSize;
            iconView.getLayoutParams().height = (int)cardSize;
            if (message != null) {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(message);
            }

            // get button bar and set the right height for it
            buttonBar = dialog.findViewById(AppResources.id.buttonBar);
            buttonBar.getLayoutParams().height = (int)cardSize;

            // get the button infos set for this dialog
            // and check that enough buttons are available.
            final ButtonInfo info = buttonInfos[0];
            // Only slot 0 is checked, because the one-button layout has no second button.
            if (info == null) {
                throw new IllegalArgumentException("No enough buttons are set. Expected: " + buttonInfos.length + " Buttons");
            }

            // get the button-bar button from layout
            final Button button = (Button)dialog.findViewById(AppResources.id.firstButton);

            // apply listeners and texts to button
            button.setText(formatter.format(info.getText()));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is always 0 for the single button.
                    info.getListener().onClick(dialog, 0);
                    if (info.isDismissOnClick()) {
                        dialog.dismiss();
                    }
                }
            });

            // set the text color if present
            if (info.getColor() != null) {
                button.setTextColor(info.getColor());
            }
            // make the button the initial focused view if it dismisses the dialog.
            if (info.isDismissOnClick()) {
                // Otherwise no initial focus view is set here, though subclasses may still set one
                // after super.create().
                dialog.setInitialFocusView(button);
            }

        }

        /**
         * Creates the Title dialog with buttons by setting a
         * layout which has one or two buttons according to the list of set buttons.
         *
         */
        @Override
        public FocusAwareDialog create() {
            // This must come first: it returns the dialog with the no-title feature already
            // requested, before the layout builders call setContentView.
            FocusAwareDialog dialog = super.create();
            // The layout follows the slot count from the constructor, not how many buttons were
            // set. Missing buttons make the layout builders throw.
            if (buttonInfos.length == 2) {
               buildTwoButtonLayout(dialog);
            }
            else if (buttonInfos.length == 1) {
                buildOneButtonLayout(dialog);
            }
            else {
                // A builder constructed with 0 slots reaches this branch.
                throw new IllegalArgumentException("Invalid number of buttons " + buttonInfos.length + " ButtonDialogBuilder only supports 1-2 Buttons currently");
            }

            return dialog;

        }

    }

    /**
     * Builder for Dialogs with only the main Title card visible.
     */
    public static class TitleDialogBuilder extends DialogBuilder {

        View headerView;
        String message;
        TextView titleView;
        RelativeLayout contentLayout;

        /**
         * Creates a new Builder.
         *
         * @param context context to create the dialog on.
         */
        private TitleDialogBuilder(Context context, int theme) {
            super(context, theme);
        }

        /**
         * Sets the Message Text to be shown in the Dialog title.
         * @param message Message-text
         * @return current builder for chaining further calls
         */
        public TitleDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }


        @Override
        public FocusAwareDialog create() throws IllegalArgumentException {
            // This uses the title layout without a button bar. headerView and contentLayout stay
            // assigned for FullHeightDialogBuilder.
            FocusAwareDialog dialog = super.create();
            // set simple layout without buttons.
            dialog.setContentView(AppResources.layout.titleDialog);

            // set the contentview as root view for motion event handling.
            headerView = dialog.findViewById(AppResources.id.header);
            dialog.setRootView(headerView);

            // set a minimum size for the content card.
            float cardSize = DisplayUtils.getCardSize();
            contentLayout = (RelativeLayout) dialog.findViewById(AppResources.id.content);
            // The content is at least three cards high, as in the one-button layout.
            contentLayout.setMinimumHeight((int) (cardSize * 3));

            // if message is set, set text in dialog and make it visible
            titleView = (TextView) dialog.findViewById(AppResources.id.title);
            // The title is one card high whether or not a message is shown.
            titleView.getLayoutParams().height = (int) cardSize;
            if (message != null) {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(message);
            }
            return dialog;
        }
    }


    /**
     * Builder for title dialogs filling the full height.
     */
    public static class FullHeightDialogBuilder extends TitleDialogBuilder {

        /**
         * Creates a new Builder.
         *
         * @param context context to create the dialog on.
         */
        private FullHeightDialogBuilder(Context context, int theme) {
            super(context, theme);
        }

        @Override
        public FocusAwareDialog create() throws IllegalArgumentException {
            // super.create() assigns headerView and contentLayout, both of which are read below.
            FocusAwareDialog dialog = super.create();
            // set the height of the dialog to exactly fill all positions.
            int maxCards = DisplayUtils.getMaxCards();
            float cardSize = DisplayUtils.getCardSize();
            // The cast requires the header's parent to be a FrameLayout.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) headerView
                    .getLayoutParams();
            // Multiplying before the cast keeps the fraction: 80.5 × 6 = 483 px rather than 480.
            params.height = (int) (cardSize * maxCards);
            params.width = FrameLayout.LayoutParams.MATCH_PARENT;
            // The content card's minimum height equals the full dialog height.
            contentLayout.setMinimumHeight(params.height);
            return dialog;
        }

    }

    /**
     * Base class for building dialogs which show buttons in a bottom sheet below a header card.
     * It fills all positions of the window.
     * The button bar is aligned to the bottom of the dialog.
     */
    public static class BottomDialogBuilder extends ButtonDialogBuilder {

        /**
         * Creates a new Builder.
         *
         * @param context context to create the dialog on.
         * @throws IllegalArgumentException
         */
        private BottomDialogBuilder(Context context, int theme, int buttonCount) throws IllegalArgumentException {
            super(context, theme, buttonCount);
        }

        /**
         * Creates the Bottom dialog.
         * The layout is a generic M-Spin Dialog layout which has only a Bottom-Button bar below
         * the content.
         *
         */
        @Override
        public FocusAwareDialog create() {
            // super.create() builds the one- or two-button layout, which assigns the headerView,
            // contentLayout and buttonBar used below.
            FocusAwareDialog dialog = super.create();
            // set the height of the dialog to exactly fill all positions.

            int maxCards = DisplayUtils.getMaxCards();
            float cardSize = DisplayUtils.getCardSize();
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) headerView
                    .getLayoutParams();
            // Like FullHeightDialogBuilder, this covers all getMaxCards() positions, e.g. 6 × 80.5
            // = 483 px.
            params.height = (int) (maxCards * cardSize);
            params.width = FrameLayout.LayoutParams.MATCH_PARENT;
            contentLayout.setMinimumHeight(params.height);

            // set the button bar to stick at the bottom.
            RelativeLayout.LayoutParams buttonBarParams
                    = (RelativeLayout.LayoutParams) buttonBar.getLayoutParams();
            // This pins the bar to the bottom edge of its RelativeLayout parent.
            buttonBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // Re-applying the params makes the view pick up the changed rule.
            buttonBar.setLayoutParams(buttonBarParams);

            return dialog;
        }

    }

    /**
     * Base class for building dialogs which show buttons in a large bottom sheet.
     * This sheet has a minimum height of 3 positions on the M-Spin screen.
     * It is optimized for dialogs showing icons and text.
     * Unlike {@link BottomDialogBuilder} the dialog is 4 positions high and has a fixed width.
     */
    public static class ThickBottomDialogBuilder extends ButtonDialogBuilder {


        /**
         * Creates a new Builder.
         *
         * @param context context to create the dialog on.
         * @throws IllegalArgumentException
         */
        private ThickBottomDialogBuilder(Context context, int theme, int buttonCount) throws IllegalArgumentException {
            super(context, theme, buttonCount);
        }

        /**
         * Creates the Thick Bottom dialog.
         *
         * @throws IllegalArgumentException
         *         if illegal arguments or parameters are set to the builder
         */
        @Override
        public FocusAwareDialog create() {
            FocusAwareDialog dialog = super.create();
            // set the height of the dialog to exactly fill 4 positions.

            float cardSize = DisplayUtils.getCardSize();
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) headerView
                    .getLayoutParams();
            // For a card size of 80.5 this gives 322 px. The content below keeps its three-card
            // minimum.
            params.height = (int) (4 * cardSize);
            // getDimension returns the resource in pixels as a float, and the cast truncates it.
            params.width = (int)context.getResources().getDimension(AppResources.dimen.dialogWidth);
            contentLayout.setMinimumHeight((int)(cardSize * 3));

            return dialog;
        }
    }

    /**
     * Class for building dialogs showing a list in a bottom sheet.
     * The list height follows the number of items, but keeps three positions on the
     * M-Spin screen free.
     */
    public static class ListDialogBuilder extends ButtonDialogBuilder {

        private ScrollableListAdapter adapter;

        // Color.WHITE (-1) means no thumb color has been set
        private int thumbColor = Color.WHITE;

        /**
         * Background color of the header; null keeps the layout's color.
         */
        private Integer headerColor;

        /**
         * Creates a new Builder.
         *
         * @param context context to create the dialog on.
         */
        private ListDialogBuilder(Context context, int theme) {
            super(context, theme, 1);
        }

        /**
         * Sets the adapter to be used for the list in this dialog.
         *
         * @param adapter the adapter to be used in the list.
         *
         * @return current builder for chaining further calls
         */
        public ListDialogBuilder setAdapter(ScrollableListAdapter adapter) {
            this.adapter = adapter;
            return this;
        }

        /**
         * Passing Color.WHITE cannot be told apart from not calling this, so the scroll bar then
         * keeps its own thumb color.
         */
        public ListDialogBuilder setThumbColor(int thumbColor) {
            this.thumbColor = thumbColor;
            return this;
        }

        /**
         * Sets the background color of the header.
         *
         * @return current builder for chaining further calls
         */
        public ListDialogBuilder setHeaderColor(int headerColor) {
            this.headerColor = headerColor;
            return this;
        }

        @Override
        public FocusAwareDialog create() {
            FocusAwareDialog dialog = super.create();
            // get the content area to inflate the content there
            ViewStub viewStub = (ViewStub) dialog.findViewById(AppResources.id.contentStub);
            viewStub.setLayoutResource(AppResources.layout.listContent);
            // A ViewStub inflates only once and then leaves the hierarchy. The contentStub id must
            // exist in the layouts chosen by ButtonDialogBuilder.
            viewStub.inflate();

            // get card size based on DPI; required for setting the list height.
            float cardSize = DisplayUtils.getCardSize();
            View wrapper = dialog.findViewById(AppResources.id.listWrapper);
            MySpinScrollableRecyclerView listView
                    = (MySpinScrollableRecyclerView) dialog.findViewById(AppResources.id.list);
            ScrollBar scrollBar
                    = (ScrollBar) dialog.findViewById(AppResources.id.scrollBar);

            // adapter must be set, because getItemCount() is called on it below without a check.
            listView.setAdapter(adapter);
            listView.setLayoutManager(
                    new LinearLayoutManager(context));
            scrollBar.setMySpinScrollable(listView);
            if (thumbColor != Color.WHITE) {
                scrollBar.setThumbColor(thumbColor);
            }
            if (headerColor != null) {
                headerView.setBackgroundColor(headerColor);
            }
            RelativeLayout.LayoutParams contentParams
                    = (RelativeLayout.LayoutParams) wrapper.getLayoutParams();
            if (message != null) {
                // if title is set place the content below it. Otherwise the
                // content-field will also start already at the title height.
                contentParams.addRule(RelativeLayout.BELOW, titleView.getId());
            }
            // keep three cards free, the rest may be used by the list
            int keepFreeCards = DisplayUtils.getMaxCards() - 3;
            // With getMaxCards() at 7, keepFreeCards is 4. Two items give a list two cards high,
            // while ten items are capped at four cards and scroll. With zero items the list is 0
            // px high.
            if (adapter.getItemCount() < keepFreeCards) {
                contentParams.height = (int)(cardSize * adapter.getItemCount());
            }
            else {
                // The cast applies to cardSize before the multiplication: a card size of 80.5 with
                // 4 cards gives 80 × 4 = 320 px. The branch above multiplies first.
                contentParams.height = (int) cardSize * keepFreeCards;
            }
            wrapper.setLayoutParams(contentParams);

            // place the button bar below the list
            RelativeLayout.LayoutParams buttonBarParams =
                    (RelativeLayout.LayoutParams) buttonBar.getLayoutParams();
            // addRule keeps one anchor per verb, so this replaces any earlier BELOW anchor of the
            // bar.
            buttonBarParams.addRule(RelativeLayout.BELOW, wrapper.getId());
            buttonBar.setLayoutParams(buttonBarParams);

            // finally adjust focus
            View button = dialog.findViewById(AppResources.id.firstButton);
            // Down and forward move from the list to the button. Up points at the list itself, so
            // focus does not leave the dialog upwards.
            listView.setNextFocusForwardId(button.getId());
            listView.setNextFocusUpId(listView.getId());
            listView.setNextFocusDownId(button.getId());
            button.setNextFocusUpId(listView.getId());

            // order focus between list and button, independent of RTL or LTR
            if (context.getResources().getConfiguration().getLayoutDirection() == View
                    .LAYOUT_DIRECTION_RTL) {
                // In RTL the button lies left of the list. The list's right side points to itself,
                // so focus stays inside the dialog.
                button.setNextFocusRightId(listView.getId());
                listView.setNextFocusLeftId(button.getId());
                listView.setNextFocusRightId(listView.getId());
            } else {
                button.setNextFocusLeftId(listView.getId());
                listView.setNextFocusRightId(button.getId());
                listView.setNextFocusLeftId(listView.getId());
            }

            // This overrides any initial focus set by buildOneButtonLayout, since it runs after
            // super.create().
            dialog.setInitialFocusView(listView);

            return dialog;
        }
    }

    /**
     * Class for building dialogs showing text and an icon in a bottom sheet.
     * It is optimized for dialogs containing only text and icons.
     */
    public static class IconDialogBuilder extends TextDialogBuilder {

        /**
         * Icon shown in the title, if a message is set.
         */
        private Drawable icon;

        /**
         * Creates a new Builder.
         *
         * @param context context to create the dialog on.
         * @throws IllegalArgumentException
         */
        IconDialogBuilder(Context context, int theme) throws IllegalArgumentException {
            // One button slot; the text layout comes from TextDialogBuilder.
            super(context, theme, 1);
        }

        /**
         * This returns IconDialogBuilder, so call it before setText or setMessage in a chain,
         * since those return supertypes.
         */
        public IconDialogBuilder setIcon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        /**
         * Creates the Icon dialog.
         * The layout is a generic M-Spin Dialog layout which has only a text above the Bottom-Button bar.
         *
         */
        @Override
        public FocusAwareDialog create() {
            FocusAwareDialog dialog = super.create();
            // The icon sits in the title row, so it is only shown together with a message.
            // iconView was assigned by ButtonDialogBuilder.
            if (message != null && icon != null) {
                iconView.setImageDrawable(icon);
                iconView.setVisibility(View.VISIBLE);
            }
            return dialog;
        }
    }

    /**
     * Class for building dialogs showing a text and a custom content view
     * above the button bar.
     */
    public static class CustomViewDialogBuilder extends MessageDialogBuilder {

        /**
         * Creates a new Builder.
         *
         * @param context context to create the dialog on.
         */
        CustomViewDialogBuilder(Context context, int theme) {
            super(context, theme, 1);
        }


        @Override
        public FocusAwareDialog create() {
            // MessageDialogBuilder.create() assigns textView and gives the button bar a BELOW
            // rule; both are reused below.
            FocusAwareDialog dialog = super.create();
            // inflate the custom content into the content layout
            View content = LayoutInflater.from(context).inflate(AppResources.layout.customContent, contentLayout, false);
            contentLayout.addView(content);

            RelativeLayout.LayoutParams contentParams
                    = (RelativeLayout.LayoutParams) content.getLayoutParams();
            // the content is one card high
            contentParams.height = (int) DisplayUtils.getCardSize();

            // align the content below the text
            contentParams.addRule(RelativeLayout.BELOW, textView.getId());
            content.setLayoutParams(contentParams);

            // A card size of 100 gives 50 and 25 px. These paddings replace the equal half-card
            // padding MessageDialogBuilder set on the text.
            int halfCard = (int) (DisplayUtils.getCardSize() / 2);
            int quarterCard = (int) (DisplayUtils.getCardSize() / 4);

            // text padding, smaller at the bottom to align with content
            textView.setPadding(halfCard, halfCard, halfCard, quarterCard);
            // content padding, only bottom
            content.setPadding(0, 0, 0, quarterCard);

            // place the button bar below the content
            RelativeLayout.LayoutParams buttonBarParams =
                    (RelativeLayout.LayoutParams) buttonBar.getLayoutParams();
            // This overwrites the BELOW rule towards textView that MessageDialogBuilder set, since
            // addRule keeps one anchor per verb.
            buttonBarParams.addRule(RelativeLayout.BELOW, content.getId());
            buttonBar.setLayoutParams(buttonBarParams);
            return dialog;
        }
    }

    /**
     * Class building a dialog text field in a bottom sheet.
     * It is optimized for dialogs containing only text and buttons.
     */
    public static class MessageDialogBuilder extends ThickBottomDialogBuilder {

        /**
         * CustomViewDialogBuilder anchors its content to this view after super.create().
         */
        TextView textView;
        private CharSequence text;

        /**
         * Creates a new Builder.
         *
         * @param context context to create the dialog on.
         */
        private MessageDialogBuilder(Context context, int theme, int buttonCount) {
            super(context, theme, buttonCount);
        }

        /**
         * Creates the Text dialog.
         * The layout is a generic M-Spin Dialog layout which has only a text above the Bottom-Button bar.
         *
         */
        @Override
        public FocusAwareDialog create() {
            // ThickBottomDialogBuilder sizes the header to four cards and assigns buttonBar before
            // the text is added.
            FocusAwareDialog dialog = super.create();
            ViewStub viewStub = (ViewStub) dialog.findViewById(AppResources.id.contentStub);
            viewStub.setLayoutResource(AppResources.layout.textContent);
            // The stub can only be inflated once, so each create() relies on a fresh dialog whose
            // stub is still in place.
            viewStub.inflate();

            textView = (TextView) dialog.findViewById(AppResources.id.text);
            int halfCard = (int) (DisplayUtils.getCardSize() / 2);
            textView.setPadding(halfCard, halfCard, halfCard, halfCard);
            // A card size of 80.5 gives 40 px padding on every side and a minimum height of 161
            // px.
            textView.setMinimumHeight((int) (DisplayUtils.getCardSize() * 2));
            textView.setText(TextFormatter.getInstance().format(this.text));

            // place the button bar below the text
            RelativeLayout.LayoutParams buttonBarParams =
                    (RelativeLayout.LayoutParams) buttonBar.getLayoutParams();
            // This stacks the bar under the text; CustomViewDialogBuilder later moves it below its
            // content.
            buttonBarParams.addRule(RelativeLayout.BELOW, textView.getId());
            buttonBar.setLayoutParams(buttonBarParams);
            return dialog;
        }

        /**
         * This returns MessageDialogBuilder, while setMessage returns ButtonDialogBuilder, so call
         * this first in a chain.
         */
        public MessageDialogBuilder setText(CharSequence text) {
            this.text = text;
            return this;
        }

        /**
         * Sets the text shown above the button bar, the same as {@link #setText(CharSequence)};
         * a String argument sets the title instead ({@link #setMessage(String)}).
         */
        public MessageDialogBuilder setMessage(CharSequence text) {
            return setText(text);
        }
    }

    /**
     * Class building a dialog text field above a bottom button bar.
     * It is optimized for dialogs containing only text and buttons.
     */
    public static class TextDialogBuilder extends BottomDialogBuilder {

        private TextView textView;
        private CharSequence text;

        /**
         * Creates a new Builder.
         *
         * @param context context to create the dialog on.
         * @throws IllegalArgumentException
         */
        private TextDialogBuilder(Context context, int theme, int buttonCount) throws IllegalArgumentException {
            super(context, theme, buttonCount);
        }


        @Override
        public FocusAwareDialog create() {
            // BottomDialogBuilder has already pinned the button bar to the bottom, and the text is
            // fitted above it.
            FocusAwareDialog dialog = super.create();
            ViewStub viewStub = (ViewStub) dialog.findViewById(AppResources.id.contentStub);
            viewStub.setLayoutResource(AppResources.layout.textContent);
            viewStub.inflate();

            textView = (TextView) dialog.findViewById(AppResources.id.text);
            int halfCard = (int) (DisplayUtils.getCardSize() / 2);
            textView.setPadding(halfCard, halfCard, halfCard, halfCard);
            textView.setMinimumHeight((int) (DisplayUtils.getCardSize() * 2));
            textView.setText(TextFormatter.getInstance().format(this.text));

            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) textView.getLayoutParams();
            if (message != null) {
                // if title is set stack the text below title
                params.addRule(RelativeLayout.BELOW, titleView.getId());
            }
            // align above button bar
            params.addRule(RelativeLayout.ABOVE, buttonBar.getId());

            textView.setLayoutParams(params);
            return dialog;
        }

        /**
         * This returns TextDialogBuilder, so in IconDialogBuilder chains call setIcon before this.
         */
        public TextDialogBuilder setText(CharSequence text) {
            this.text = text;
            return this;
        }
    }


    /**
     * Dialog builder for full height dialogs containing text below an optional title.
     * The dialog has no buttons.
     */
    public static class FramedTextDialogBuilder extends FullHeightDialogBuilder {


        private TextView textView;

        private CharSequence text;

        /**
         * Creates a new Builder.
         *
         * @param context context to create the dialog on.
         */
        private FramedTextDialogBuilder(Context context, int theme) {
            super(context, theme);
        }

        /**
         * Creates the Framed text dialog.
         *
         * @throws IllegalArgumentException
         *         if illegal arguments or parameters are set to the builder
         */
        @Override
        public FocusAwareDialog create() throws IllegalArgumentException {
            // super.create() has already sized the header to all positions and assigned titleView.
            FocusAwareDialog dialog = super.create();
            ViewStub viewStub = (ViewStub) dialog.findViewById(AppResources.id.contentStub);
            viewStub.setLayoutResource(AppResources.layout.textContent);
            viewStub.inflate();

            textView = (TextView) dialog.findViewById(AppResources.id.text);
            int halfCard = (int) (DisplayUtils.getCardSize() / 2);
            textView.setPadding(halfCard, halfCard, halfCard, halfCard);
            textView.setMinimumHeight((int) (DisplayUtils.getCardSize() * 2));
            textView.setText(TextFormatter.getInstance().format(this.text));


            // position the text view
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) textView.getLayoutParams();
            // Without a message, the text is anchored to the top of the layout instead of below
            // the title.
            if (message != null) {
                // if title is set stack the text below title
                params.addRule(RelativeLayout.BELOW, titleView.getId());
            } else {
                // align at top of the layout
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }

            // align this textview with the bottom of the layout
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            // The top and bottom anchors together stretch the text over the full content height.
            textView.setLayoutParams(params);
            return dialog;
        }

        public FramedTextDialogBuilder setText(CharSequence text) {
            this.text = text;
            return this;
        }
    }

}
