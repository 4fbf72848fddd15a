/*
 * Builds a runtime proxy of type T with dexmaker's ProxyBuilder, writing generated dex code to
 * dexCache, and sends each call through a chain of delegates in order. Every delegate except the
 * last is tried first; any exception, whether the method is missing or throws, moves on to the
 * next delegate.
 */
package com.htc.vr.client

import com.android.dx.stock.ProxyBuilder
import java.io.File
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method

class ProxyFactory (@PublishedApi internal val dexCache: File) {

    // see ProxyBuilder
    inline fun <reified T : Any> create(vararg delegates: T): T {
        require(delegates.isNotEmpty())

        // the last delegate handles calls that none of the others could handle
        val last = delegates[delegates.size - 1]
        val first = delegates.take(delegates.size -1)

        val handler = object : InvocationHandler {
            override fun invoke(proxy: Any, method: Method, args: Array<Any>): Any? {
                for (delegate in first) {
                    try {
                        // Only methods declared directly on the delegate's class match here, not
                        // inherited ones.
                        val declaredMethod = delegate.javaClass.getDeclaredMethod(
                                method.name,
                                *method.parameterTypes)
                        return declaredMethod.invoke(delegate, *args)
                    } catch (e: Exception) {
                        // pass through
                    } // catch
                } // for

                // getMethod also finds inherited public methods, and exceptions from the last
                // delegate reach the caller.
                val m = last.javaClass.getMethod(
                        method.name,
                        *method.parameterTypes)

                return m.invoke(last, *args)
            } // invoke
        } // handler

        return ProxyBuilder.forClass(T::class.java).run {
            dexCache(this@ProxyFactory.dexCache)
            handler(handler)
            build()
        } // run
    } // create

} // ProxyFactory
