/*
 * Callback that asks for navigation to be launched toward a given Panel.
 */
package com.app.fap.interfaces;

import com.app.fap.models.Panel;

public interface IMapInfoItinaryButtonClickListener {
    void launchNavigation(Panel panel);
}
