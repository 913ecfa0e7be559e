/*
 * Stand-in do CropImageView do Android Image Cropper (ver CropImage): só as formas de recorte.
 */
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    public enum CropShape {
        RECTANGLE,
        OVAL
    }
}
