/*
 * Callback that receives the request code chosen in the portrait dialog.
 */
package com.lanvolia.heart.photo;

public interface PortraitListener {
    void refreshUserPortrait(int requestCode);
}
