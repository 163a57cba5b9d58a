/*
 * Called when the user taps OK in a ConfirmDialog.
 */
package com.obvifen.x3dgame.lib;

public interface X3DListener {
    void x3dCallback();
}
