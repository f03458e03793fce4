/*
 * A single action with no arguments and no result, run when the holder chooses.
 */
package com.dalrelix.wralweather.utils;

public interface Callback {
    void call();
}
