package com.norvelin.skysafari;

/**
 * A width and height in pixels, for the camera's preview and picture sizes.
 */
public class BitmapData {
    int width;
    int height;
}
