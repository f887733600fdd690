// A small stand-in for com.esafirm.imagepicker (Image), written for this project, with only the members the app calls.
package com.esafirm.imagepicker.model;

/**
 * A picked image, known by the path of a readable file.
 */
public class Image {
    private final String path;

    public Image(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
