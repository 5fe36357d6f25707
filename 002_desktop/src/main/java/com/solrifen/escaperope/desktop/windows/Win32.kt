package com.solrifen.escaperope.desktop.windows

import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.Linker
import java.lang.foreign.MemoryLayout
import java.lang.foreign.MemorySegment
import java.lang.foreign.SymbolLookup
import java.lang.foreign.ValueLayout
import java.lang.foreign.ValueLayout.ADDRESS
import java.lang.foreign.ValueLayout.JAVA_INT
import java.lang.foreign.ValueLayout.JAVA_LONG
import java.lang.invoke.MethodHandle

/** The Win32 and COM calls the desktop makes, bound through java.lang.foreign. Windows only. */
object Win32 {
    /**
     * The captured state is read through lastErrorHandle after the call, not by calling
     * GetLastError later, which other JVM work on the thread could overwrite.
     */
    private val linker = Linker.nativeLinker()
    private val lastErrorState = Linker.Option.captureCallState("GetLastError")
    private val stateLayout = Linker.Option.captureStateLayout()
    private val lastErrorHandle = stateLayout.varHandle(MemoryLayout.PathElement.groupElement("GetLastError"))

    val crypt32: SymbolLookup by lazy { library("crypt32") }
    val shell32: SymbolLookup by lazy { library("shell32") }
    val kernel32: SymbolLookup by lazy { library("kernel32") }
    private val ole32: SymbolLookup by lazy { library("ole32") }

    /**
     * Bound to the global arena, so each library stays loaded for the life of the process.
     */
    private fun library(name: String) = SymbolLookup.libraryLookup(name, Arena.global())

    /** The function [name] of [library]. */
    fun function(library: SymbolLookup, name: String, descriptor: FunctionDescriptor): MethodHandle =
        linker.downcallHandle(library.findOrThrow(name), descriptor)

    /** Like [function], taking first a [callState] segment where the call leaves its last error. */
    fun functionWithLastError(library: SymbolLookup, name: String, descriptor: FunctionDescriptor): MethodHandle =
        linker.downcallHandle(library.findOrThrow(name), descriptor, lastErrorState)

    /** Room for the state a [functionWithLastError] call captures. */
    fun callState(arena: Arena): MemorySegment = arena.allocate(stateLayout)

    /** The last error captured in [state]. */
    fun lastError(state: MemorySegment): Int = lastErrorHandle.get(state, 0L) as Int

    /** Calls the method at [index] of the vtable of the COM object at [pointer]; its HRESULT. */
    fun call(pointer: MemorySegment, index: Int, vararg arguments: Any): Int {
        // A COM object's first word points to its vtable. The raw pointer has zero length, so it
        // is widened to one address before reading.
        val vtable = pointer.reinterpret(ADDRESS.byteSize()).get(ADDRESS, 0)
        // Sized to index + 1 entries so the read at index stays in bounds; index 3 needs 32 bytes
        // on a 64-bit build.
        val method = vtable.reinterpret(ADDRESS.byteSize() * (index + 1)).getAtIndex(ADDRESS, index.toLong())
        // Boxed Int and Long map to their value layouts. Anything else, such as a MemorySegment,
        // is passed as an address.
        val layouts = arguments.map {
            when (it) {
                is Int -> JAVA_INT
                is Long -> JAVA_LONG
                else -> ADDRESS
            }
        }
        // Every method takes the object itself as a hidden first argument and returns a 32-bit
        // HRESULT. The handle is built again on each call.
        val handle = linker.downcallHandle(method, FunctionDescriptor.of(JAVA_INT, ADDRESS, *layouts.toTypedArray()))
        return handle.invokeWithArguments(listOf(pointer) + arguments) as Int
    }

    /** Throws a [WindowsException] when [result] is a failed HRESULT. */
    fun check(name: String, result: Int) {
        // A failed HRESULT has its top bit set, so it is negative as an Int. Success codes like 1
        // pass.
        if (result < 0) throw WindowsException(name, result)
    }

    /** [text] as a NUL-terminated UTF-16 string in [arena]. */
    fun wide(arena: Arena, text: String): MemorySegment {
        // The NUL is added before encoding, so "hi" becomes 6 bytes. UTF_16LE writes no byte-order
        // mark.
        val bytes = (text + '\u0000').toByteArray(Charsets.UTF_16LE)
        return arena.allocate(bytes.size.toLong(), 2).copyFrom(MemorySegment.ofArray(bytes))
    }

    /** The NUL-terminated UTF-16 string at [pointer]. */
    fun wideString(pointer: MemorySegment): String {
        // Pointers from Windows carry no length, so the segment is made unbounded for the scan up
        // to the NUL.
        val text = pointer.reinterpret(Long.MAX_VALUE)
        var length = 0L
        while (text.get(ValueLayout.JAVA_CHAR_UNALIGNED, length * 2) != '\u0000') length++
        return String(text.asSlice(0, length * 2).toArray(ValueLayout.JAVA_CHAR_UNALIGNED))
    }

    /** Frees memory that Windows allocated with LocalAlloc. */
    fun localFree(pointer: MemorySegment) {
        function(kernel32, "LocalFree", FunctionDescriptor.of(ADDRESS, ADDRESS)).invoke(pointer)
    }

    /** Frees memory that Windows allocated with the COM task allocator. */
    fun coTaskMemFree(pointer: MemorySegment) {
        function(ole32, "CoTaskMemFree", FunctionDescriptor.ofVoid(ADDRESS)).invoke(pointer)
    }

    /** The GUID written as [text] ("XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX") in [arena]. */
    fun guid(arena: Arena, text: String): MemorySegment {
        // The first three groups become a native-order int and two shorts. The last two groups (4
        // + 12 hex digits) become the eight bytes at offsets 8 to 15, in text order.
        val parts = text.split('-')
        val guid = arena.allocate(16, 4)
        // Parsed as Long, because groups from 80000000 up overflow Int parsing. The shorts below
        // go through Int for the same reason.
        guid.set(JAVA_INT, 0, parts[0].toLong(16).toInt())
        guid.set(ValueLayout.JAVA_SHORT, 4, parts[1].toInt(16).toShort())
        guid.set(ValueLayout.JAVA_SHORT, 6, parts[2].toInt(16).toShort())
        (parts[3] + parts[4]).chunked(2).forEachIndexed { index, byte ->
            guid.set(ValueLayout.JAVA_BYTE, 8L + index, byte.toInt(16).toByte())
        }
        return guid
    }

    /** A new in-process COM object of class [clsid], asked for interface [iid]. */
    fun createInstance(arena: Arena, clsid: String, iid: String): ComObject {
        val create = function(
            ole32, "CoCreateInstance",
            FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS, JAVA_INT, ADDRESS, ADDRESS),
        )
        // Out-parameter where CoCreateInstance writes the interface pointer.
        val instance = arena.allocate(ADDRESS)
        val result = create.invoke(guid(arena, clsid), MemorySegment.NULL, CLSCTX_INPROC_SERVER, guid(arena, iid), instance) as Int
        check("CoCreateInstance", result)
        return ComObject(instance.get(ADDRESS, 0))
    }

    /** Runs [work] with COM initialized on this thread (single-threaded apartment). */
    fun <T> withCom(work: () -> T): T {
        val initialize = function(ole32, "CoInitializeEx", FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT))
        // A thread already in this apartment gets 1, which is still >= 0 and so still needs its
        // CoUninitialize.
        val result = initialize.invoke(MemorySegment.NULL, COINIT_APARTMENTTHREADED or COINIT_DISABLE_OLE1DDE) as Int
        // A thread already in another apartment can still make the calls, but must not uninitialize.
        if (result != RPC_E_CHANGED_MODE) check("CoInitializeEx", result)
        try {
            return work()
        } finally {
            // Only a call that succeeded is balanced. RPC_E_CHANGED_MODE is negative, so it never
            // reaches here.
            if (result >= 0) function(ole32, "CoUninitialize", FunctionDescriptor.ofVoid()).invoke()
        }
    }

    private const val CLSCTX_INPROC_SERVER = 0x1
    private const val COINIT_APARTMENTTHREADED = 0x2
    private const val COINIT_DISABLE_OLE1DDE = 0x4
    /**
     * The literal is beyond Int range, so toInt() wraps it to the negative value CoInitializeEx
     * returns.
     */
    private const val RPC_E_CHANGED_MODE = 0x80010106.toInt()
}
