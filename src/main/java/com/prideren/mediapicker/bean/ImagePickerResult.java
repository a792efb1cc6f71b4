package com.prideren.mediapicker.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The pictures picked: the originals and their compressed copies (the originals again when no
 * compression was asked), each as {@link ImageItem#toImageHashmap()}.
 */
public class ImagePickerResult implements Serializable {

    private static final long serialVersionUID = 1L;

    public ArrayList<HashMap<String, String>> compressFiles = new ArrayList<>();
    public ArrayList<HashMap<String, String>> originFiles = new ArrayList<>();
}
