package com.solrifen.escaperope.desktop.windows

import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.MemorySegment
import java.lang.foreign.SymbolLookup
import java.lang.foreign.ValueLayout

/** Asks DWM to round the corners of the window with the given HWND address. */
public fun roundCorners(window: Long) {
    Arena.ofConfined().use { arena ->
        val descriptor = FunctionDescriptor.of(
            ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS, ValueLayout.JAVA_INT,
        )
        // HRESULT DwmSetWindowAttribute(HWND, DWMWINDOWATTRIBUTE, LPCVOID, DWORD)
        val setAttribute = Win32.function(dwmapi, "DwmSetWindowAttribute", descriptor)
        // DwmSetWindowAttribute reads the value through a pointer, so it must sit in native memory
        // that lives until the call returns.
        val preference = arena.allocateFrom(ValueLayout.JAVA_INT, DWMWCP_ROUND)
        // The returned HRESULT is ignored.
        setAttribute.invoke(MemorySegment.ofAddress(window), DWMWA_WINDOW_CORNER_PREFERENCE, preference, Int.SIZE_BYTES)
    }
}

/**
 * The global arena keeps dwmapi loaded for the life of the process, and the lookup is done only
 * once.
 */
private val dwmapi by lazy { SymbolLookup.libraryLookup("dwmapi", Arena.global()) }

private const val DWMWA_WINDOW_CORNER_PREFERENCE = 33
private const val DWMWCP_ROUND = 2
