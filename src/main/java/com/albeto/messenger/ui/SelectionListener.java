/*
 * Callback for an item being selected and for a position change.
 */
package com.albeto.messenger.ui;

public interface SelectionListener<T> {
    void onItemSelected(T t);

    void onPositionChanged(int i);
}
