package com.htc.vr.client

import android.os.Handler
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.function.BiConsumer

/**
 * Set the action to be run asynchronously on the specified handler.
 *
 * Example:
 * ```
 * CompletableFuture.supplyAsync({
 *     // run in other or this thread
 *     return@supplyAsync "Hello"
 * }).whenCompleteAsync(handler) { result, exception ->
 *     // run in handler's thread
 * }
 * ```
 */
private fun <T> CompletableFuture<T>.whenCompleteAsync(
    handler: Handler,
    action: (T?, Throwable?) -> Unit
): CompletableFuture<T> {
    // Each callback is posted to the handler's looper thread. If that looper has quit, post
    // returns false and the action never runs.
    return whenCompleteAsync(
        BiConsumer { result, exception -> action(result, exception) },
        Executor { runnable -> handler.post(runnable) }
    )
}
