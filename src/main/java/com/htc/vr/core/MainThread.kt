package com.htc.vr.core

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.function.Supplier

/**
 * 用於 dispatch task 至 main thread 執行
 *
 */
object MainThread {
    private val mHandler = Handler(Looper.getMainLooper())
    /**
     * Each submitted task is posted to the main looper's queue, so post always runs
     * asynchronously, even when called from the main thread.
     */
    private val mExecutor = Executor { mHandler.post(it) }

    /**
     * dispatch [task] 至 main thread 執行，並回傳 [CompletableFuture]
     * ```
     * 當前為 main thread 直接執行 [task]
     * ```
     */
    fun <T> runOrPost(task: () -> T): CompletableFuture<T> {
        // On the main thread the task runs synchronously; if it throws, the exception reaches the
        // caller instead of completing the future exceptionally.
        return if (onMainThread()) {
            CompletableFuture.completedFuture(task())
        } else {
            post(task)
        }
    }

    /**
     * dispatch [callable] 至 main thread 執行，並回傳 [CompletableFuture]
     * ```
     * 當前為 main thread 直接執行 [callable]
     * ```
     */
    fun <T> runOrPost(callable: Callable<T>): CompletableFuture<T> {
        return runOrPost(task = { callable.call() })
    }

    /**
     * dispatch [task] 至 main thread 執行，並回傳 [CompletableFuture]
     */
    fun <T> post(task: () -> T): CompletableFuture<T> {
        // Exceptions thrown by the task complete the returned future exceptionally instead of
        // propagating.
        return CompletableFuture.supplyAsync(Supplier { task() }, mExecutor)
    }

    /**
     * dispatch [callable] 至 main thread 執行，並回傳 [CompletableFuture]
     */
    fun <T> post(callable: Callable<T>): CompletableFuture<T> {
        return post(task = { callable.call() })
    }

    /**
     * 判斷當前 thread 是否為 main thread
     */
    fun onMainThread(): Boolean {
        // Compares loopers, so a background thread without a looper (null) counts as not main.
        return Looper.getMainLooper() == Looper.myLooper()
    }

    /**
     * 若當前 thread 不為 main thread，將拋出[RuntimeException]錯誤
     */
    fun checkOnMainThread() {
        if (!onMainThread()) {
            throw RuntimeException("should be called on main thread")
        }
    }

    /**
     * 若當前 thread 為 main thread，將拋出[RuntimeException]錯誤
     */
    fun checkNotOnMainThread() {
        if (onMainThread()) {
            throw RuntimeException("should not be called on main thread")
        }
    }
}
