package com.alratia.lagusunda.terlengkap;

/** The largest bitmap the GPU takes, recorded by MaxTextureSizeLinearLayout; 0 until known. */
public final class MaxTextureSize {
    /**
     * Both fields stay 0 until recorded, so check for 0 before scaling by them.
     */
    public static int width;
    public static int height;

    private MaxTextureSize() {}
}
