package com.solrifen.escaperope.desktop.windows

import java.lang.foreign.MemorySegment

/**
 * A wrapper around an owned COM interface pointer.
 */
public class ComObject(public val pointer: MemorySegment) : AutoCloseable {
    /** Calls the COM method at the given vtable [index]. */
    public fun call(name: String, index: Int, vararg arguments: Any) {
        Win32.check(name, Win32.call(pointer, index, *arguments))
    }

    override fun close() {
        // Slot 2 of every COM vtable is IUnknown::Release, which drops the reference this object
        // owns.
        Win32.call(pointer, 2)
    }
}
