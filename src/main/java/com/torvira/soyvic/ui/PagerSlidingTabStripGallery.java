/*
 * Holds only IconTabProvider, which maps a tab position to an icon resource id.
 */
package com.torvira.soyvic.ui;

public class PagerSlidingTabStripGallery {
    public interface IconTabProvider {
        int getPageIconResId(int position);
    }
}
