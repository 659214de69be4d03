package com.bosch.myspin.connectedcommon.scroll.adapter;

/**
 * Common type of the listeners a scroll adapter reports its items to
 * ({@link ItemClickListener}, {@link OnItemSelectedListener}).
 */
public interface ScrollAdapterCallback {
}
