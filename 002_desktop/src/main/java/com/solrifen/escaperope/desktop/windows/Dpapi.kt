package com.solrifen.escaperope.desktop.windows

import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.MemoryLayout
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout

/**
 * Windows DPAPI, bound directly against `crypt32.dll` through Panama.
 *
 * Protection is scoped to the current user: another account on the
 * same machine cannot decrypt the identity key.
 */
public object Dpapi {
    // BOOL CryptProtectData(pDataIn, szDataDescr, pOptionalEntropy,
    //     pvReserved, pPromptStruct, dwFlags, pDataOut)
    // CryptUnprotectData takes arguments of the same shape.
    private val descriptor = FunctionDescriptor.of(
        ValueLayout.JAVA_INT,
        ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS,
        ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.ADDRESS,
    )

    /**
     * Bound lazily, so crypt32 is only looked up the first time a key is protected or unprotected.
     */
    private val cryptProtectData by lazy {
        Win32.functionWithLastError(Win32.crypt32, "CryptProtectData", descriptor)
    }
    private val cryptUnprotectData by lazy {
        Win32.functionWithLastError(Win32.crypt32, "CryptUnprotectData", descriptor)
    }

    /** No interactive UI may be shown. */
    private const val CRYPTPROTECT_UI_FORBIDDEN: Int = 0x1

    /** Encrypts [data] so that only the current Windows user can decrypt it. */
    public fun protect(data: ByteArray): ByteArray = transform("CryptProtectData", data) { arena, input, output, state ->
        cryptProtectData.invoke(
            state, input, Win32.wide(arena, "EscapeRope identity"), MemorySegment.NULL,
            MemorySegment.NULL, MemorySegment.NULL, CRYPTPROTECT_UI_FORBIDDEN, output,
        ) as Int
    }

    /** Decrypts a blob previously produced by [protect] for the current user. */
    public fun unprotect(data: ByteArray): ByteArray = transform("CryptUnprotectData", data) { _, input, output, state ->
        cryptUnprotectData.invoke(
            state, input, MemorySegment.NULL, MemorySegment.NULL,
            MemorySegment.NULL, MemorySegment.NULL, CRYPTPROTECT_UI_FORBIDDEN, output,
        ) as Int
    }

    /**
     * DATA_BLOB holds a 32-bit size and then a pointer. The padding aligns the pointer to 8 bytes,
     * so transform reads and writes the data pointer at offset 8.
     */
    private val blob = MemoryLayout.structLayout(
        ValueLayout.JAVA_INT.withName("size"),
        MemoryLayout.paddingLayout(Int.SIZE_BYTES.toLong()),
        ValueLayout.ADDRESS.withName("data"),
    )

    private fun transform(
        name: String,
        data: ByteArray,
        call: (Arena, input: MemorySegment, output: MemorySegment, state: MemorySegment) -> Int,
    ): ByteArray = Arena.ofConfined().use { arena ->
        val input = arena.allocate(blob)
        // At least one byte is allocated, so empty input still has a valid buffer while the blob's
        // size stays 0.
        val bytes = arena.allocate(data.size.toLong().coerceAtLeast(1))
        MemorySegment.copy(data, 0, bytes, ValueLayout.JAVA_BYTE, 0, data.size)
        input.set(ValueLayout.JAVA_INT, 0, data.size)
        input.set(ValueLayout.ADDRESS, 8, bytes)
        val output = arena.allocate(blob)
        val state = Win32.callState(arena)
        // A zero BOOL means failure. The error code comes from the state captured during the call,
        // not from a later GetLastError that other calls could overwrite.
        if (call(arena, input, output, state) == 0) {
            throw WindowsException(name, Win32.lastError(state))
        }
        // The output buffer is allocated by Windows outside the arena. It must be copied out
        // before LocalFree, and the finally block frees it even if the copy throws.
        val result = output.get(ValueLayout.ADDRESS, 8)
        try {
            result.reinterpret(output.get(ValueLayout.JAVA_INT, 0).toLong()).toArray(ValueLayout.JAVA_BYTE)
        } finally {
            Win32.localFree(result)
        }
    }
}
