package com.bosch.myspin.keyboardlib;

/**
 * A listener for pointer events from the hard key board.
 */
public interface KeyboardListener {
  /**
   * Set the pointer listener for events related to pointer.
   * @param pointerListener the listener to inform about pointer events from key board.
   */
  void setPointerListener(PointerListener pointerListener);

  /**
   * Called, if the pointer on the screen should be set to the given position as down event.
   *
   * @param absoluteX absolute x position of pointer
   * @param absoluteY absolute y position of pointer
   */
  void onPointerDown(int absoluteX, int absoluteY);

  /**
   * Called, if a pointer up event should be sent.
   *
   * @param absoluteX absolute x position of pointer
   * @param absoluteY absolute y position of pointer
   */
  void onPointerUp(int absoluteX, int absoluteY);

  /**
   * Called, to indicate that the last pressed button on the key board
   * should be reset.
   */
  void onReset();


  /**
   * A listener, which can be implemented by the client, which is interested
   * in the pointer events relative to keyboard button presses.
   */
  public interface PointerListener {
    /**
     * Called, if a scroll event was received and should be handled in client application window.
     *
     * @param absoluteX absolute x position
     * @param absoluteY absolute y position
     */
    void onScroll(int absoluteX, int absoluteY);

    /**
     * Called, if a zoom event was received and should be handled in client application window.
     * @param absoluteX absolute x value
     * @param absoluteY absolute y value
     */
    void onZoom(int absoluteX, int absoluteY);
  }
}
