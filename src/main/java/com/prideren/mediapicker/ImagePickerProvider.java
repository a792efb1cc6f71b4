package com.prideren.mediapicker;

import androidx.core.content.FileProvider;

/**
 * 功能：自定义fileProvider
 */
public class ImagePickerProvider extends FileProvider {
}
