/*
 * Stateless singleton that prints a throwable's stack trace wherever a (Throwable) -> Unit handler
 * is expected.
 */
package com.belsaria.network.nsd

internal object ThrowablePrinter : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        throwable.printStackTrace()
    }
}
