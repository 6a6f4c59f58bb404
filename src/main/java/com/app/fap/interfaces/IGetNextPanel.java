/*
 * Callback reporting a found next Panel with its distance, or an error message.
 */
package com.app.fap.interfaces;

import com.app.fap.models.Panel;

public interface IGetNextPanel {

    void getNextPanelSuccess(Panel panel, float distance);

    void getNextPanelError(String msg);

}
