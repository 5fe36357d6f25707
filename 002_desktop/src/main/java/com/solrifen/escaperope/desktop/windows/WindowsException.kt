package com.solrifen.escaperope.desktop.windows

/** A Windows call that failed with [code] (an HRESULT or a Win32 error). */
class WindowsException(val function: String, val code: Int) :
    Exception("$function failed: 0x%08X".format(code))
