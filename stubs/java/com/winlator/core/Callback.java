/*
 * Stand-in for Winlator's core Callback: a one-argument callback the host hands values to, such as
 * a guest output line or a guest exit status.
 */
package com.winlator.core;

public interface Callback<T> {
    void call(T value);
}
