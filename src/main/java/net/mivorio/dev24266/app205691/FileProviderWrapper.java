/*
 * FileProvider subclass with no changes, declared under its own class name.
 */
package net.mivorio.dev24266.app205691;

import android.support.v4.content.FileProvider;

public class FileProviderWrapper extends FileProvider {}
