/*
 * Immutable holder of the resource ids for one welcome slide's title, subtitle and image; the
 * welcome screen builds its list of these and hands it to the slide adapter.
 */
package com.almerix.audace.colis_assurance.colis_assurance;

public class SlideItem {
    private final int titleResId;
    private final int subtitleResId;
    private final int imageResId;

    public SlideItem(int titleResId, int subtitleResId, int imageResId) {
        this.titleResId = titleResId;
        this.subtitleResId = subtitleResId;
        this.imageResId = imageResId;
    }

    public int getTitleResId() {
        return titleResId;
    }

    public int getSubtitleResId() {
        return subtitleResId;
    }

    public int getImageResId() {
        return imageResId;
    }
}
