/*
 * Adapts a SheetCloser into a plain no-argument callback that closes that sheet.
 */
package com.solrifen.escaperope.ui.home

import com.solrifen.escaperope.ui.components.SheetCloser

internal class ReceiptSheetClose(private val sheet: SheetCloser) : () -> Unit {
    override fun invoke() = sheet.close()
}
