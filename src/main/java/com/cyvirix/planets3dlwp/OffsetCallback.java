/*
 * Lets the wallpaper engine pass its horizontal scroll offset to the renderer.
 */
package com.cyvirix.planets3dlwp;

public interface OffsetCallback {
    void offsetChanged(float offset);
}
