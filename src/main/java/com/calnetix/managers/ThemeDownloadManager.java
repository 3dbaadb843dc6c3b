/*
 * Declares an empty class that has no fields or methods.
 */
package com.calnetix.managers;

public class ThemeDownloadManager {
}
