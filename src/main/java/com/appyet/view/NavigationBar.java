/*
 * Wraps one view and switches it between VISIBLE and GONE, so a hidden bar also gives up its
 * layout space.
 */
package com.appyet.view;

import android.view.View;

/**
 * MainActivity's bottom navigation bar.
 */
public class NavigationBar {
    private final View view;

    public NavigationBar(View view) {
        this.view = view;
    }

    public void hide() {
        view.setVisibility(View.GONE);
    }

    public void show() {
        view.setVisibility(View.VISIBLE);
    }
}
