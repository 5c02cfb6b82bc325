/*
 * Offers static helpers that cast or type-test an object against EchConfigMismatchException and
 * create a new CloseGuard.
 */
package okio

import android.net.ssl.EchConfigMismatchException
import android.util.CloseGuard

object `NioSystemFileSystem$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    public fun m(m: Object?): EchConfigMismatchException? {
        // Null passes through as null, while a non-null object of another type throws
        // ClassCastException.
        return m as EchConfigMismatchException?;
    }

    @JvmStatic
    public fun m(): CloseGuard {
        return CloseGuard()
    }

    @JvmStatic
    public fun m_2(obj: Object?): Boolean {
        // Null yields false.
        return obj is EchConfigMismatchException
    }
}
