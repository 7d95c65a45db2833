/*
 * An immutable value: all five fields are set once by the constructor and only read afterwards, so
 * one instance can be shared between threads.
 */
package com.calveria.android.cache;

/**
 * A display's size in pixels, its density and its dots per inch on each axis.
 */
public final class DisplayInfo {
    private final int width;
    private final int height;
    /**
     * A whole-number density, while xdpi and ydpi are floats given per axis.
     */
    private final int densityDpi;
    private final float xdpi;
    private final float ydpi;

    public DisplayInfo(int width, int height, int densityDpi, float xdpi, float ydpi) {
        this.width = width;
        this.height = height;
        this.densityDpi = densityDpi;
        this.xdpi = xdpi;
        this.ydpi = ydpi;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getDensityDpi() {
        return densityDpi;
    }

    public float getXdpi() {
        return xdpi;
    }

    public float getYdpi() {
        return ydpi;
    }
}
