/*
 * Wraps a UUID as a crash request id, generating a random one when none is passed; equality and
 * hashing both follow the UUID.
 */
package com.payu.crashlogger.request

import java.util.UUID

class CrashRequestId(uuid: UUID? = null) {

    // A random id is used when none is given.
    val uuid: UUID = uuid ?: UUID.randomUUID()

    override fun toString(): String {
        // Prints the 32 hex digits with dashes removed.
        return uuid.toString().replace("-", "")
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || this::class != other::class) return false
        return uuid.compareTo((other as CrashRequestId).uuid) == 0
    }

    override fun hashCode(): Int {
        return uuid.hashCode()
    }
}
