/*
 * Edit text that rescales every text size it receives by the display scale factor and swallows two
 * key codes on key down when nothing else handled them. When focus mode is on, it keeps a separate
 * focus view's enabled state in step with its own focus. Touch listeners are remembered so
 * triggerKeyboard can later replay a touch-up event to the same listener on the main thread.
 */
package com.bosch.myspin.virtualapps.common.search;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.bosch.myspin.keyboardlib.DisplayUtils;

public class SearchEditText extends AppCompatEditText {

  private boolean mFocusMode;
  private View mFocusView;
  private OnTouchListener mOnTouchListener;

  public SearchEditText(Context context) {
    super(context);
    init();
  }

  public SearchEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public SearchEditText(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  private void init() {
    // Applies the correction, in pixels, to the size already set from attributes, so sizes given
    // in XML are rescaled too.
    applyTextSizeCorrection(getTextSize(), TypedValue.COMPLEX_UNIT_PX);
    setIncludeFontPadding(false);
  }

  /**
   * Sets the text size in pixels, corrected by the display scale factor.
   */
  @Override
  public void setTextSize(float size) {
    applyTextSizeCorrection(size, TypedValue.COMPLEX_UNIT_PX);
  }

  @Override
  public void setTextSize(int unit, float size) {
    applyTextSizeCorrection(size, unit);
  }

  private void applyTextSizeCorrection(float size, int unit) {
    // Example: a size of 20 with a scale factor of 2 is set as 6 × 20 / 2 = 60 in the given unit.
    super.setTextSize(unit, 6f * size / DisplayUtils.getScaleFactor());
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    boolean result = super.dispatchKeyEvent(event);
    // key codes 1002 and 1000 are consumed on key down when not handled otherwise
    if ((!result &&
        (event.getKeyCode() == 1002 ||
            event.getKeyCode() == 1000))
        && event.getAction() == KeyEvent.ACTION_DOWN) {
      result = true;
    }
    return result;
  }

  public void setFocusView(View focusView) {
    mFocusView = focusView;
  }

  /**
   * Turning focus mode off disables the focus view; turning it on makes the view's enabled state
   * match the current focus. setFocusView alone does not sync that state, but this call does.
   */
  public void setFocusMode(boolean focusMode) {
    mFocusMode = focusMode;

    if (!focusMode && mFocusView != null) {
      mFocusView.setEnabled(false);
    } else if (mFocusView != null) {
      mFocusView.setEnabled(isFocused());
    }
  }

  @Override
  protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
    super.onFocusChanged(focused, direction, previouslyFocusedRect);
    if (mFocusView != null && mFocusMode) {
      mFocusView.setEnabled(focused);
    }
  }

  @Override
  public void setOnTouchListener(OnTouchListener l) {
    super.setOnTouchListener(l);
    // View has no public getter for its touch listener, so a reference is kept here for
    // triggerKeyboard.
    mOnTouchListener = l;
  }

  public void triggerKeyboard() {
    if (mOnTouchListener != null) {
      Handler mainHandler = new Handler(Looper.getMainLooper());
      // Posting to the main looper lets callers on any thread reach the listener on the UI thread.
      // The synthetic event lands at the pivot point, which by default is the centre of the view.
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          mOnTouchListener.onTouch(SearchEditText.this, MotionEvent
              .obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                  MotionEvent.ACTION_UP, getPivotX(), getPivotY(), 0));
        }
      });
    }
  }
}
