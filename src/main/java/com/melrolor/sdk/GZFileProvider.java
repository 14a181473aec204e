/*
 * Declares a FileProvider subclass that adds no behavior of its own.
 */
package com.melrolor.sdk;

import androidx.core.content.FileProvider;

public class GZFileProvider extends FileProvider {
}
