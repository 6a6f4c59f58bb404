/*
 * Callback for closing the location popup.
 */
package com.app.fap.interfaces;

public interface IActionPopupLocation {
    void closePopupLocationAction();
}
