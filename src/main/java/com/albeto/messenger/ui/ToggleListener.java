/*
 * Callback receiving an item together with its new on or off state.
 */
package com.albeto.messenger.ui;

public interface ToggleListener<T> {
    void onToggled(T t, boolean z);
}
