/*
 * Builds JVM type descriptors for classes and methods, and turns an IBinder into a typed AIDL
 * interface through reflection. The descriptor functions recurse for arrays. The binder helpers
 * all go through asInterface, which checks the descriptor before it calls the generated
 * Stub.asInterface.
 */
package com.htc.vr.core

import android.os.IBinder
import android.os.IInterface
import java.lang.reflect.Method
import java.util.NoSuchElementException

object ReflectionHelper {
    fun getSignature(clazz: Class<*>): String {
        // Byte::class.java and the other Kotlin types listed are the primitive classes, so boxed
        // types such as java.lang.Integer reach the else branch. For example, IntArray gives "[I"
        // and String gives "Ljava/lang/String;".
        return when {
            clazz.isArray -> {
                val componentType = clazz.componentType!!
                "[" + getSignature(componentType)
            }
            clazz == Byte::class.java -> "B"
            clazz == Char::class.java -> "C"
            clazz == Short::class.java -> "S"
            clazz == Int::class.java -> "I"
            clazz == Long::class.java -> "J"
            clazz == Float::class.java -> "F"
            clazz == Double::class.java -> "D"
            clazz == Boolean::class.java -> "Z"
            // Primitive void only; the boxed Void class is an object type.
            clazz == Void.TYPE -> "V"
            else -> "L" + clazz.name.replace(".", "/") + ";"
        }
    }

    /**
     * Example: a Java method void f(int, String) gives "(ILjava/lang/String;)V".
     */
    fun getSignature(method: Method): String {
        return buildString {
            append('(')
            method.parameterTypes.forEach { append(getSignature(it)) }
            append(')')
            append(getSignature(method.returnType))
        }
    }

    inline fun <reified T : IInterface> IBinder?.toInterface(): T? = asInterface<T>()

    inline fun <reified T : IInterface> getInterface(binder: IBinder?): T? = binder.asInterface<T>()

    inline fun <reified T : IInterface> IBinder?.asInterface(): T? {
        val binder = this
        // A null binder yields null. A binder whose descriptor is not T's canonical name throws
        // IllegalArgumentException, and first throws NoSuchElementException if there is no Stub
        // class or asInterface method.
        return if (binder != null) {
            if (binder.interfaceDescriptor != T::class.java.canonicalName) {
                throw IllegalArgumentException("expect interface ${T::class.java.canonicalName} but got ${binder.interfaceDescriptor}")
            }
            val stubClass = T::class.java.classes.first { it.simpleName == "Stub" }
            val asInterface = stubClass.methods.first { it.name == "asInterface" }
            asInterface.invoke(null, binder) as T
        } else {
            null
        }
    }
}
