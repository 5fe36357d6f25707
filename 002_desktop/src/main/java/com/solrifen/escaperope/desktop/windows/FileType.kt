/*
 * Pairs a display name with a file pattern for the dialog's filters.
 */
package com.solrifen.escaperope.desktop.windows

class FileType(val name: String, val pattern: String)
