package com.velsarix.accelerator.utils;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.win32.StdCallLibrary;

interface User32 extends StdCallLibrary {
    /**
     * Loaded through JNA when the interface is first used. This fails where no user32 library
     * exists.
     */
    User32 INSTANCE = Native.loadLibrary("user32", User32.class);

    /**
     * This is what will get called back when we enumerate through the Windows.
     */
    interface WNDENUMPROC extends StdCallLibrary.StdCallCallback {
        /**
         * Returning true continues the enumeration and returning false stops it.
         */
        boolean callback(Pointer hWnd, Pointer arg);
    }

    boolean EnumWindows(WNDENUMPROC lpEnumFunc, Pointer arg);

    boolean MoveWindow(Pointer hWnd, int x, int y, int nWidth, int nHeight, boolean bRepaint);

    boolean SetWindowPos(Pointer hWnd, int hWndInsertAfter, int x, int y, int cx, int cy, int uFlags);

    /**
     * ANSI variant. nMaxCount must not exceed lpString.length. Returns the count of characters
     * copied.
     */
    int GetWindowTextA(Pointer hWnd, byte[] lpString, int nMaxCount);

    boolean ShowWindow(Pointer hWnd, int nCmdShow);

    boolean SetForegroundWindow(Pointer hWnd);

    /**
     * Get sizes and position of the window.
     * rectangle[0] - left
     * rectangle[1] - top
     * rectangle[2] - right
     * rectangle[3] - bottom
     */
    int GetWindowRect(Pointer hWnd, int[] rectangle);
}
