/*
 * Builds a phone dialpad screen: the keypad layout is inflated into a stub of the base view, its
 * twelve keys are sized as squares, and each key press appends the first character of that key's
 * digit label to a StringBuilder. Every change to that buffer goes through refreshNumberDisplay,
 * which updates the shown number, toggles a contact mode tied to the buffer being non-empty,
 * enables the call button and looks up a contact name. Contact mode swaps the header between the
 * recents and contacts buttons and the suggestions area and delete button, and it rewires the
 * explicit focus links used for focus navigation. A call passes the shown name or the number to
 * the dialer callback taken from the host activity in onAttach, then empties the buffer.
 * focusedView remembers the last focused control so that focus can be restored later.
 */
package com.bosch.myspin.keyboardlib;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.bosch.myspin.virtualapps.contacts.ContactsActivity;
import com.bosch.myspin.virtualapps.contacts.callback.ContactsActionCallback;
import com.bosch.myspin.virtualapps.dialer.DialerVirtualAppActionCallback;

/**
 * Serves as the single click listener for the keys, the header buttons and the call button;
 * onClick tells them apart by view id.
 */
public class DialpadFragment extends BaseContactsFragment implements View.OnClickListener {
    private static final String TAG = "MySpin:DialpadFragment";

    /**
     * The number typed so far and the only source for the display, contact mode and the number
     * passed to startCall; it is emptied by clear and after every call attempt.
     */
    private StringBuilder numberBuffer = new StringBuilder();

    private ConstraintLayout callButton;
    private ImageView callButtonIcon;
    private TextView callButtonLabel;

    private ImageView clearButton;
    private ImageView recentsButton;
    private ImageView contactsButton;
    private ImageView deleteButton;
    private TextView contactNameView;
    private TextView numberDisplay;
    private View suggestionsView;

    private View keyButton1;
    private View keyButton2;
    private View keyButton3;
    private View keyButton4;
    private View keyButton5;
    private View keyButton6;
    private View keyButton7;
    private View keyButton8;
    private View keyButton9;
    private View keyStar;
    private View keyButtonHash;
    private View keyButtonZero;

    /**
     * Side length in pixels of each square key, computed once in onCreateView before setupKeypad
     * and bindViews read it.
     */
    private int keyButtonSize;
    private Resources resources;

    /**
     * True while numberBuffer is non-empty; it is changed only through setContactMode, so that
     * header visibility, the call button listener and the focus links change together.
     */
    private boolean contactMode = false;

    /**
     * The last focused control as recorded by updateFocusedView; setFocusRequested restores focus
     * to it, or forgets it when focus is no longer requested.
     */
    protected View focusedView;
    /**
     * The host activity when it implements the dialer callback, set in onAttach; it opens the
     * recents screen and starts calls.
     */
    protected DialerVirtualAppActionCallback dialerCallback;
    /**
     * The same host object, used for the call log permission dialog.
     */
    protected ContactsActionCallback contactsCallback;
    private int screenWidth;

    /**
     * Indexed [row][col] in the same order that setupKeypad walks the table: four rows of three
     * keys. onClick appends the first character of the label shown on a key, so each of these
     * strings must begin with the character to dial.
     */
    private static final int[][] digitLabelIds = {
            {
                    R.string.dialpad_digit_r1c1, R.string.dialpad_digit_r1c2, R.string.dialpad_digit_r1c3
            }, {
            R.string.dialpad_digit_r2c1, R.string.dialpad_digit_r2c2, R.string.dialpad_digit_r2c3
    }, {
            R.string.dialpad_digit_r3c1, R.string.dialpad_digit_r3c2, R.string.dialpad_digit_r3c3
    }, {
            R.string.dialpad_digit_r4c1, R.string.dialpad_digit_r4c2, R.string.dialpad_digit_r4c3
    }
    };

    /**
     * Secondary key labels in the same [row][col] layout; they are applied only to key cells that
     * have a second child view.
     */
    private static final int[][] letterLabelIds = {
            {
                    R.string.dialpad_letters_r1c1, R.string.dialpad_letters_r1c2, R.string.dialpad_letters_r1c3
            }, {
            R.string.dialpad_letters_r2c1, R.string.dialpad_letters_r2c2, R.string.dialpad_letters_r2c3
    }, {
            R.string.dialpad_letters_r3c1, R.string.dialpad_letters_r3c2, R.string.dialpad_letters_r3c3
    }, {
            R.string.dialpad_letters_r4c1, R.string.dialpad_letters_r4c2, R.string.dialpad_letters_r4c3
    }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The check covers only the dialer interface, and the same object is also cast to the
        // contacts callback. If the check fails, neither field is assigned and only an error is
        // logged.
        if (context instanceof DialerVirtualAppActionCallback) {
            dialerCallback = (DialerVirtualAppActionCallback) context;
            contactsCallback = (ContactsActionCallback) context;
        } else {
            Log.e(TAG, context.toString()
                    + " must implement DialerVirtualAppActionCallback");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        setBackButtonVisible(false);

        ViewStub keypadStub = (ViewStub) rootView.findViewById(R.id.content_stub);
        // The stub is replaced by dialpad_keypad, which supplies the table, key, call, clear and
        // number views found later, so inflation must come before any of those lookups.
        keypadStub.setLayoutResource(R.layout.dialpad_keypad);
        keypadStub.inflate();

        resources = getResources();

        // One display unit in pixels; besides the key size, it sets the height of the recents and
        // contacts buttons.
        screenWidth = (int) DisplayUtils.getUnitSize();

        // key size: the available height split into four keypad rows, minus the outer margins
        int buttonMargin = (int) resources.getDimension(R.dimen.key_margin);
        // Example: with a unit size of 100, a unit count of 5 and a margin of 10, the size is (100
        // * 4 - 20) / 4 = 95 pixels; integer division drops any remainder.
        keyButtonSize = (screenWidth * (DisplayUtils.getUnitCount() - 1) - 2 * buttonMargin) / 4;

        // The order matters. setupKeypad and bindViews both read keyButtonSize, and the calls
        // after bindViews use the buttons bound before them, so reordering would dereference
        // fields that are still null.
        setupKeypad(rootView);
        bindKeyButtons(rootView);
        addActionButtons(inflater, container);
        bindViews(rootView);

        // Starts in the empty-number state: clear is hidden and the call button is greyed and not
        // clickable. contactMode is still false, so the header keeps recents and contacts.
        setClearButtonVisible(false);
        setCallButtonEnabled(false);
        linkKeypadFocus();

        return rootView;
    }

    /**
     * Assumes that every table cell is a ConstraintLayout whose first child is the digit TextView
     * and whose optional second child is the letters TextView. Both label tables are indexed by
     * row and column, so the table must not grow past four rows of three cells.
     */
    private void setupKeypad(View rootView) {
        TableLayout table = (TableLayout) rootView.findViewById(R.id.dialpad_table);
        for (int row = 0; row < table.getChildCount(); row++) {
            TableRow tableRow = (TableRow) table.getChildAt(row);
            for (int col = 0; col < tableRow.getChildCount(); col++) {
                ConstraintLayout layout = (ConstraintLayout) tableRow.getChildAt(col);
                // Every key shares this fragment as its listener; onClick recognises keys by their
                // key_rowN_colM ids.
                layout.setOnClickListener(this);

                ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
                layoutParams.width = keyButtonSize;
                layoutParams.height = keyButtonSize;
                layout.setLayoutParams(layoutParams);

                // getChildAt returns null for a missing index, which is why only the letter label
                // is null-checked; a key without a digit label would fail here.
                TextView digitLabel = (TextView) layout.getChildAt(0);
                TextView letterLabel = (TextView) layout.getChildAt(1);
                digitLabel.setText(digitLabelIds[row][col]);

                if (letterLabel != null) {
                    letterLabel.setText(letterLabelIds[row][col]);
                }
            }
        }
    }

    /**
     * Styles the inherited title and header layout and binds the call, clear, number and contact
     * name views.
     */
    private void bindViews(View rootView) {
        titleView.setText(resources.getString(R.string.dialpad_title));
        titleView.setTextColor(ContextCompat.getColor(getActivity(), R.color.dialpad_title_text));

        callButton = (ConstraintLayout) rootView.findViewById(R.id.call_button);
        ConstraintLayout.LayoutParams callLayoutParams = (ConstraintLayout.LayoutParams) callButton.getLayoutParams();
        // The call button starts one key width in from the start edge and is three keys wide and
        // one key high, all derived from keyButtonSize.
        callLayoutParams.setMarginStart(keyButtonSize);
        callLayoutParams.height = keyButtonSize;
        callLayoutParams.width = 3 * keyButtonSize;
        callButton.setLayoutParams(callLayoutParams);

        callButtonIcon = (ImageView) rootView.findViewById(R.id.call_button_icon);
        callButtonLabel = (TextView) rootView.findViewById(R.id.call_button_label);

        clearButton = (ImageView) rootView.findViewById(R.id.clear_button);
        // Clear stays hidden until the number is non-empty; refreshNumberDisplay controls it from
        // then on.
        clearButton.setVisibility(View.GONE);
        clearButton.setOnClickListener(this);

        numberDisplay = (TextView) rootView.findViewById(R.id.number_display);
        contactNameView = (TextView) rootView.findViewById(R.id.contact_name);
        keypadLayout.setBackgroundColor(resources.getColor(R.color.dialpad_header_background));
        // Forcing left-to-right keeps the start and end rules used for the header buttons on the
        // same sides in right-to-left locales.
        keypadLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
    }

    private void addActionButtons(LayoutInflater inflater, ViewGroup container) {
        addDialerButtons(inflater, container);
        addDeleteAndSuggestionViews(inflater, container);
    }

    /**
     * Contacts is aligned to the header's end with 20-pixel margins, and recents sits just before
     * it. Both are one display unit high and stay visible until contact mode hides them.
     */
    private void addDialerButtons(LayoutInflater inflater, ViewGroup container) {
        recentsButton = (ImageView) inflater.inflate(R.layout.dialpad_recents_button, container, false);
        contactsButton = (ImageView) inflater.inflate(R.layout.dialpad_contacts_button, container, false);
        keypadLayout.addView(recentsButton);
        keypadLayout.addView(contactsButton);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) contactsButton.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        layoutParams.setMarginStart(20);
        layoutParams.setMarginEnd(20);
        layoutParams.height = screenWidth;

        RelativeLayout.LayoutParams recentsLayout = (RelativeLayout.LayoutParams) recentsButton.getLayoutParams();
        // This rule needs the contacts button to have an id from its inflated layout, since
        // recents is placed relative to that id.
        recentsLayout.addRule(RelativeLayout.START_OF, contactsButton.getId());
        recentsLayout.height = screenWidth;
        recentsButton.setLayoutParams(recentsLayout);
        recentsButton.setOnClickListener(this);
        contactsButton.setOnClickListener(this);
    }

    /**
     * Adds the delete button and suggestions area to the same header, both hidden, so that
     * setContactMode can show them in place of recents and contacts. Delete sits at the end and is
     * centred vertically; the suggestions area fills the width before it, with key_margin on every
     * side.
     */
    private void addDeleteAndSuggestionViews(LayoutInflater inflater, ViewGroup container) {
        deleteButton = (ImageView) inflater.inflate(R.layout.dialpad_delete_button, container, false);
        keypadLayout.addView(deleteButton);
        deleteButton.setOnClickListener(this);
        deleteButton.setVisibility(View.GONE);

        suggestionsView = inflater.inflate(R.layout.dialpad_suggestions, container, false);
        keypadLayout.addView(suggestionsView);
        suggestionsView.setVisibility(View.GONE);

        RelativeLayout.LayoutParams deleteLayout = (RelativeLayout.LayoutParams) deleteButton.getLayoutParams();
        deleteLayout.addRule(RelativeLayout.ALIGN_PARENT_END);
        deleteLayout.addRule(RelativeLayout.CENTER_VERTICAL);
        deleteLayout.setMarginStart(20);
        deleteLayout.setMarginEnd(20);
        deleteButton.setLayoutParams(deleteLayout);

        RelativeLayout.LayoutParams suggestionsLayout = (RelativeLayout.LayoutParams) suggestionsView.getLayoutParams();
        suggestionsLayout.addRule(RelativeLayout.START_OF, deleteButton.getId());
        int margin = resources.getDimensionPixelOffset(R.dimen.key_margin);
        suggestionsLayout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        suggestionsLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
        suggestionsLayout.setMargins(margin, margin, margin, margin);
        suggestionsLayout.width = ViewGroup.LayoutParams.MATCH_PARENT;
        suggestionsView.setLayoutParams(suggestionsLayout);
    }

    /**
     * These named references are used only for the explicit focus order and focus tracking; clicks
     * are handled through the listeners set in setupKeypad. The row-four names follow these ids,
     * and the characters those keys type come from digitLabelIds.
     */
    private void bindKeyButtons(View rootView) {
        keyButton1 = rootView.findViewById(R.id.key_row1_col1);
        keyButton2 = rootView.findViewById(R.id.key_row1_col2);
        keyButton3 = rootView.findViewById(R.id.key_row1_col3);
        keyButton4 = rootView.findViewById(R.id.key_row2_col1);
        keyButton5 = rootView.findViewById(R.id.key_row2_col2);
        keyButton6 = rootView.findViewById(R.id.key_row2_col3);
        keyButton7 = rootView.findViewById(R.id.key_row3_col1);
        keyButton8 = rootView.findViewById(R.id.key_row3_col2);
        keyButton9 = rootView.findViewById(R.id.key_row3_col3);
        keyStar = rootView.findViewById(R.id.key_row4_col1);
        keyButtonHash = rootView.findViewById(R.id.key_row4_col2);
        keyButtonZero = rootView.findViewById(R.id.key_row4_col3);
    }

    private void setClearButtonVisible(final boolean visible) {
        clearButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * When disabled, the button is not clickable and is tinted call_disabled. The enabled icon
     * uses SRC_IN, which replaces its colour with the tint; the disabled icon uses DST_IN, which
     * keeps the icon's colours and masks them by the tint's alpha.
     */
    private void setCallButtonEnabled(final boolean enabled) {
        callButton.setClickable(enabled);
        callButtonIcon.setColorFilter(enabled ? resources.getColor(R.color.call_icon_enabled) : resources.getColor(R.color.call_disabled),
                enabled ? PorterDuff.Mode.SRC_IN : PorterDuff.Mode.DST_IN);
        callButtonLabel.setTextColor(enabled ? resources.getColor(R.color.call_label_enabled) : resources.getColor(R.color.call_disabled));
    }

    /**
     * Pushes the buffer state to the UI in one place, so every edit of numberBuffer must be
     * followed by this call. Example: typing a first digit makes the number non-empty, enters
     * contact mode, shows clear, enables call and runs a contact lookup.
     */
    private void refreshNumberDisplay() {
        String number = numberBuffer.toString();
        numberDisplay.setText(number);
        boolean numberNotEmpty = !number.isEmpty();
        setContactMode(numberNotEmpty);
        setClearButtonVisible(numberNotEmpty);
        setCallButtonEnabled(numberNotEmpty);
        if (numberNotEmpty) {
            lookupContactName(number);
        }
    }

    @Override
    public void onClick(final View view) {
        // Records the focused control before the click is handled, so that setFocusRequested can
        // return to it later.
        updateFocusedView();

        final int id = view.getId();
        if (id == R.id.clear_button) {
            numberBuffer.setLength(0);
            refreshNumberDisplay();
        } else if (id == R.id.delete_button) {
            // Delete on an empty buffer does nothing, not even a refresh.
            if (numberBuffer.length() > 0) {
                numberBuffer.deleteCharAt(numberBuffer.length() - 1);
                refreshNumberDisplay();
            }
        } else if (id == R.id.recents_button) {
            // Opening recents needs permission to read the call log. Without it, the contacts
            // callback shows a permission dialog whose positive button reports the confirmation
            // back, and recents is not opened.
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
                dialerCallback.showFragment(new RecentsFragment());
            } else {
                DialogFactory.OnButtonClickListener positiveListener = new DialogFactory.OnButtonClickListener() {
                    @Override
                    public void onClick(FocusAwareDialog dialog, int which) {
                        contactsCallback.onPermissionConfirmed(dialog);
                    }
                };
                String dialogDesc = resources.getString(R.string.call_log_permission_message);
                contactsCallback.showPermissionDialog(dialogDesc, positiveListener);
            }
        } else if (id == R.id.contacts_button) {
            // Contacts opens as a separate activity rather than as a fragment shown through the
            // dialer callback.
            Intent contactsIntent = new Intent(getActivity(), ContactsActivity.class);
            contactsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(contactsIntent);
        } else if (id == R.id.call_button) {
            initiateCall();
        } else if (id == R.id.key_row1_col1 || id == R.id.key_row1_col2 || id == R.id.key_row1_col3 ||
                id == R.id.key_row2_col1 || id == R.id.key_row2_col2 || id == R.id.key_row2_col3 ||
                id == R.id.key_row3_col1 || id == R.id.key_row3_col2 || id == R.id.key_row3_col3 ||
                id == R.id.key_row4_col1 || id == R.id.key_row4_col2 || id == R.id.key_row4_col3) {
            // The pressed key's first child is its digit label, and the first character of that
            // label is appended. Example: a key labelled "5" appends '5'; an empty label would
            // throw here.
            char c = ((TextView) ((ConstraintLayout) view).getChildAt(0)).getText().charAt(0);
            appendDigit(c);
        }
    }

    @Override
    protected void onReady() {
    }

    /**
     * Sets the focus graph for the empty-number header. Recents and contacts lead down to key 1.
     * Right and forward move through the keys in reading order and wrap from the end of one row to
     * the start of the next, and left wraps back the same way. Up and down stay within a column,
     * and up from the top row goes to recents. Edge directions point to the view itself so that
     * focus does not move.
     */
    private void linkKeypadFocus() {
        recentsButton.setNextFocusForwardId(contactsButton.getId());
        recentsButton.setNextFocusRightId(contactsButton.getId());
        recentsButton.setNextFocusDownId(keyButton1.getId());
        recentsButton.setNextFocusLeftId(recentsButton.getId());

        contactsButton.setNextFocusLeftId(recentsButton.getId());
        contactsButton.setNextFocusForwardId(keyButton1.getId());
        contactsButton.setNextFocusRightId(keyButton1.getId());
        contactsButton.setNextFocusDownId(keyButton1.getId());

        keyButton1.setNextFocusUpId(recentsButton.getId());
        keyButton1.setNextFocusLeftId(contactsButton.getId());

        keyButton1.setNextFocusRightId(keyButton2.getId());
        keyButton1.setNextFocusForwardId(keyButton2.getId());
        keyButton1.setNextFocusDownId(keyButton4.getId());
        keyButton2.setNextFocusUpId(recentsButton.getId());
        keyButton2.setNextFocusLeftId(keyButton1.getId());

        keyButton2.setNextFocusRightId(keyButton3.getId());
        keyButton2.setNextFocusForwardId(keyButton3.getId());
        keyButton2.setNextFocusDownId(keyButton5.getId());
        keyButton3.setNextFocusUpId(recentsButton.getId());
        keyButton3.setNextFocusLeftId(keyButton2.getId());

        keyButton3.setNextFocusRightId(keyButton4.getId());
        keyButton3.setNextFocusForwardId(keyButton4.getId());
        keyButton3.setNextFocusDownId(keyButton6.getId());
        keyButton4.setNextFocusUpId(keyButton1.getId());
        keyButton4.setNextFocusLeftId(keyButton3.getId());

        keyButton4.setNextFocusRightId(keyButton5.getId());
        keyButton4.setNextFocusForwardId(keyButton5.getId());
        keyButton4.setNextFocusDownId(keyButton7.getId());
        keyButton5.setNextFocusUpId(keyButton2.getId());
        keyButton5.setNextFocusLeftId(keyButton4.getId());

        keyButton5.setNextFocusRightId(keyButton6.getId());
        keyButton5.setNextFocusForwardId(keyButton6.getId());
        keyButton5.setNextFocusDownId(keyButton8.getId());
        keyButton6.setNextFocusUpId(keyButton3.getId());
        keyButton6.setNextFocusLeftId(keyButton5.getId());

        keyButton6.setNextFocusRightId(keyButton7.getId());
        keyButton6.setNextFocusForwardId(keyButton7.getId());
        keyButton6.setNextFocusDownId(keyButton9.getId());
        keyButton7.setNextFocusUpId(keyButton4.getId());
        keyButton7.setNextFocusLeftId(keyButton6.getId());

        keyButton7.setNextFocusRightId(keyButton8.getId());
        keyButton7.setNextFocusForwardId(keyButton8.getId());
        keyButton7.setNextFocusDownId(keyStar.getId());
        keyButton8.setNextFocusUpId(keyButton5.getId());
        keyButton8.setNextFocusLeftId(keyButton7.getId());

        keyButton8.setNextFocusRightId(keyButton9.getId());
        keyButton8.setNextFocusForwardId(keyButton9.getId());
        keyButton8.setNextFocusDownId(keyButtonHash.getId());
        keyButton9.setNextFocusUpId(keyButton6.getId());
        keyButton9.setNextFocusLeftId(keyButton8.getId());

        keyButton9.setNextFocusRightId(keyStar.getId());
        keyButton9.setNextFocusForwardId(keyStar.getId());
        keyButton9.setNextFocusDownId(keyButtonZero.getId());
        keyStar.setNextFocusUpId(keyButton7.getId());
        keyStar.setNextFocusLeftId(keyButton9.getId());

        keyStar.setNextFocusRightId(keyButtonHash.getId());
        keyStar.setNextFocusForwardId(keyButtonHash.getId());
        keyStar.setNextFocusDownId(keyStar.getId());
        keyButtonHash.setNextFocusUpId(keyButton8.getId());
        keyButtonHash.setNextFocusLeftId(keyStar.getId());

        keyButtonHash.setNextFocusForwardId(keyButtonZero.getId());
        keyButtonHash.setNextFocusRightId(keyButtonZero.getId());
        keyButtonHash.setNextFocusDownId(keyButtonHash.getId());
        keyButtonZero.setNextFocusLeftId(keyButtonHash.getId());

        // NO_ID leaves forward from zero without an explicit target; updateFocusLinks points it at
        // the call button in contact mode.
        keyButtonZero.setNextFocusForwardId(View.NO_ID);
        keyButtonZero.setNextFocusRightId(keyButtonZero.getId());
        keyButtonZero.setNextFocusDownId(keyButtonZero.getId());

        // Nothing links to the call button here; only contact mode's links from zero reach it,
        // which is also the only time it has a click listener.
        callButton.setNextFocusUpId(callButton.getId());
        callButton.setNextFocusLeftId(keyButtonZero.getId());
        callButton.setNextFocusForwardId(View.NO_ID);
        callButton.setNextFocusRightId(callButton.getId());
        callButton.setNextFocusDownId(callButton.getId());
    }

    /**
     * Rewires only the links that differ between the two modes after contactMode changes. In
     * contact mode, clear, delete and the top keys link to one another, and zero leads right and
     * forward to call. Otherwise the header links from linkKeypadFocus are restored, and zero's
     * right link points back to itself.
     */
    private void updateFocusLinks() {
        if (contactMode) {
            clearButton.setNextFocusForwardId(deleteButton.getId());
            clearButton.setNextFocusRightId(deleteButton.getId());
            clearButton.setNextFocusDownId(keyButton1.getId());
            clearButton.setNextFocusLeftId(clearButton.getId());

            deleteButton.setNextFocusForwardId(keyButton1.getId());
            deleteButton.setNextFocusRightId(keyButton1.getId());
            deleteButton.setNextFocusDownId(keyButton1.getId());
            deleteButton.setNextFocusLeftId(clearButton.getId());

            contactsButton.setNextFocusForwardId(View.NO_ID);
        } else {
            recentsButton.setNextFocusForwardId(contactsButton.getId());
            recentsButton.setNextFocusRightId(contactsButton.getId());
            recentsButton.setNextFocusDownId(keyButton1.getId());
            recentsButton.setNextFocusLeftId(recentsButton.getId());

            contactsButton.setNextFocusLeftId(recentsButton.getId());
            contactsButton.setNextFocusForwardId(keyButton1.getId());
            contactsButton.setNextFocusRightId(keyButton1.getId());
            contactsButton.setNextFocusDownId(keyButton1.getId());

            deleteButton.setNextFocusForwardId(View.NO_ID);
        }

        keyButton1.setNextFocusUpId((contactMode ? deleteButton : recentsButton).getId());
        keyButton1.setNextFocusLeftId((contactMode ? deleteButton : contactsButton).getId());

        keyButton2.setNextFocusUpId((contactMode ? deleteButton : recentsButton).getId());

        keyButton3.setNextFocusUpId((contactMode ? deleteButton : recentsButton).getId());

        keyButtonZero.setNextFocusForwardId(contactMode ? callButton.getId() : View.NO_ID);
        keyButtonZero.setNextFocusRightId(contactMode ? callButton.getId() : keyButtonZero.getId());
    }

    @Override
    protected boolean shouldRequestFocus() {
        // Requests or drops focus depending on whether focus mode is active; setFocusRequested
        // always returns true, so this does too.
        return setFocusRequested(inputModeDetector.isFocusModeActive());
    }

    /**
     * Checks the controls in a fixed order and keeps the first one that is focused. The null
     * checks allow calls before the views are bound. If nothing is focused, focusedView keeps its
     * previous value.
     */
    @Override
    protected void updateFocusedView() {
        if (recentsButton != null && recentsButton.isFocused()) {
            focusedView = recentsButton;
        } else if (contactsButton != null && contactsButton.isFocused()) {
            focusedView = contactsButton;
        } else if (clearButton != null && clearButton.isFocused()) {
            focusedView = clearButton;
        } else if (deleteButton != null && deleteButton.isFocused()) {
            focusedView = deleteButton;
        } else if (callButton != null && callButton.isFocused()) {
            focusedView = callButton;
        } else if (keyButton1 != null && keyButton1.isFocused()) {
            focusedView = keyButton1;
        } else if (keyButton2 != null && keyButton2.isFocused()) {
            focusedView = keyButton2;
        } else if (keyButton3 != null && keyButton3.isFocused()) {
            focusedView = keyButton3;
        } else if (keyButton4 != null && keyButton4.isFocused()) {
            focusedView = keyButton4;
        } else if (keyButton5 != null && keyButton5.isFocused()) {
            focusedView = keyButton5;
        } else if (keyButton6 != null && keyButton6.isFocused()) {
            focusedView = keyButton6;
        } else if (keyButton7 != null && keyButton7.isFocused()) {
            focusedView = keyButton7;
        } else if (keyButton8 != null && keyButton8.isFocused()) {
            focusedView = keyButton8;
        } else if (keyButton9 != null && keyButton9.isFocused()) {
            focusedView = keyButton9;
        } else if (keyStar != null && keyStar.isFocused()) {
            focusedView = keyStar;
        } else if (keyButtonHash != null && keyButtonHash.isFocused()) {
            focusedView = keyButtonHash;
        } else if (keyButtonZero != null && keyButtonZero.isFocused()) {
            focusedView = keyButtonZero;
        }
    }

    @Override
    public String getTitle() {
        return "Dialpad";
    }

    /**
     * With no remembered view, focus goes to the first header control of the current mode: recents
     * for an empty number, clear otherwise. A false request forgets the remembered view, so the
     * next request starts again from the header.
     */
    @Override
    public boolean setFocusRequested(final boolean requested) {
        if (requested) {
            if (focusedView != null) {
                focusedView.requestFocus();
            } else {
                if (!contactMode) {
                    recentsButton.requestFocus();
                } else {
                    clearButton.requestFocus();
                }
            }
        } else {
            focusedView = null;
        }
        return true;
    }

    /**
     * The shown contact name is used as the call label, with the number as a fallback. Example: no
     * name and number "123" give startCall("123", "123"). Exceptions are logged and swallowed, and
     * the buffer is emptied and refreshed whether or not the call started, which also ends contact
     * mode.
     */
    private void initiateCall() {
        try {
            String number = numberBuffer.toString();
            String contact = (String) contactNameView.getText();
            if (contact == null || contact.isEmpty()) {
                contact = number;
            }
            dialerCallback.startCall(contact, number);
        } catch (Exception e) {
            Log.e(TAG, "initiateCall: " + e.getLocalizedMessage());
        }
        numberBuffer.setLength(0);
        refreshNumberDisplay();
    }

    /**
     * Has no length limit; each key press adds one character, refreshes the display and, with
     * permission, runs a contact lookup.
     */
    private void appendDigit(final char digit) {
        numberBuffer.append(digit);
        refreshNumberDisplay();
    }


    /**
     * Acts only when the mode actually changes, so refreshes that keep the same emptiness do no
     * view work. Entering the mode hides the title, recents and contacts and shows suggestions and
     * delete; leaving reverses this and, in focus mode, moves focus to recents.
     */
    private void setContactMode(final boolean contactMode) {
        if (this.contactMode != contactMode) {
            this.contactMode = contactMode;

            // Without a listener the call button does nothing even if it is clickable, so a call
            // can only start while the number is non-empty.
            callButton.setOnClickListener(this.contactMode ? this : null);

            titleView.setVisibility(this.contactMode ? View.GONE : View.VISIBLE);
            recentsButton.setVisibility(this.contactMode ? View.GONE : View.VISIBLE);
            contactsButton.setVisibility(this.contactMode ? View.GONE : View.VISIBLE);

            suggestionsView.setVisibility(this.contactMode ? View.VISIBLE : View.GONE);
            deleteButton.setVisibility(this.contactMode ? View.VISIBLE : View.GONE);

            // Focus links are updated after the visibility changes so that they always match the
            // header controls now shown.
            updateFocusLinks();

            if (inputModeDetector.isFocusModeActive() && !this.contactMode) {
                recentsButton.requestFocus();
            }
        }
    }

    /**
     * Looking up a name needs permission to read contacts; without it, the name view is emptied
     * and hidden. The result is used directly, so the lookup finishes inside the key press
     * handling.
     */
    private void lookupContactName(CharSequence number) {
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            String contactName = ContactLookup.findContactName(getContext(), number.toString());
            setContactNameText(contactName);
        } else {
            setContactNameText("");
        }
    }

    /**
     * A null or empty name hides the view and leaves it without text, and initiateCall then falls
     * back to the number.
     */
    private void setContactNameText(final String contactName) {
        contactNameView.setText(contactName);
        contactNameView.setVisibility(contactName == null || contactName.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
