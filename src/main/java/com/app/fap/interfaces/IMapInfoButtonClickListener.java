/*
 * Callbacks for the validate and cancel buttons of a Panel's map info window.
 */
package com.app.fap.interfaces;

import com.app.fap.models.Panel;

public interface IMapInfoButtonClickListener {
    void infoButtonValidateClicked(Panel panel);
    void infoButtonCancellingClicked(Panel panel);
}
