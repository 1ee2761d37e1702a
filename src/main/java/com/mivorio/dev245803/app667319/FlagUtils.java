/*
 * Tests the bit of value 8: flags 12 gives true, flags 4 false.
 */
package com.mivorio.dev245803.app667319;

public final class FlagUtils {
    public static boolean isFlag8Set(int flags)
    {
        return (flags & 8) != 0;
    }
}
