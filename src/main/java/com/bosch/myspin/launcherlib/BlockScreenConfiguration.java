package com.bosch.myspin.launcherlib;

/**
 * Configuration of the block screen shown on the phone while connected, created by {@link BlockScreenBuilder}.
 */
public interface BlockScreenConfiguration {
}
