/*
 * Looks up JNI field and method IDs for Kotlin or Java reflection members. It builds the JNI type
 * signature with ReflectionHelper, then passes the declaring class, name and signature to native
 * code. The natives need their library already loaded, and LockFreeBuffer's companion loads it
 * before its first lookup.
 */
package com.htc.vr.core.jni

import com.htc.vr.core.ReflectionHelper
import java.lang.reflect.Field
import java.lang.reflect.Method
import kotlin.jvm.JvmStatic
import kotlin.reflect.KFunction
import kotlin.reflect.KProperty
import kotlin.reflect.jvm.javaField
import kotlin.reflect.jvm.javaMethod

object JniHelper {
    @JvmStatic
    private external fun nGetFieldID(clazz: Class<*>, name: String, signature: String): Long

    @JvmStatic
    private external fun nGetMethodID(clazz: Class<*>, name: String, signature: String): Long

    /**
     * Throws NullPointerException through !! when the property has no backing Java field.
     */
    fun getFieldID(property: KProperty<*>): Long {
        return getFieldID(property.javaField!!)
    }

    fun getFieldID(field: Field): Long{
        val signature = ReflectionHelper.getSignature(field.type)
        return nGetFieldID(field.declaringClass, field.name, signature)
    }

    /**
     * Throws NullPointerException through !! when the function maps to no Java method.
     */
    fun getMethodID(function: KFunction<*>): Long {
        return getMethodID(function.javaMethod!!)
    }

    fun getMethodID(method: Method): Long {
        val signature = ReflectionHelper.getSignature(method)
        return nGetMethodID(method.declaringClass, method.name, signature)
    }
}
