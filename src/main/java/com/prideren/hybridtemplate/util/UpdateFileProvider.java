/*
 * Inherits everything from FileProvider; only its class name differs.
 */
package com.prideren.hybridtemplate.util;

import androidx.core.content.FileProvider;

public class UpdateFileProvider extends FileProvider {
}
