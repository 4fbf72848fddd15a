/*
 * Copies objects to and from Android Bundles by reflection over their declared fields, using each
 * field name as a bundle key. toBundle reads every non-static field of the runtime class, passes
 * the value through an optional mapper and stores it by type through putBundle. fromBundle works
 * the other way, creating an instance and writing each key into the field of the same name. The
 * from, toObject and plural helpers only delegate to these two.
 */
package com.htc.vr.core

import android.os.Bundle
import android.os.IBinder
import android.os.Parcelable
import java.io.Serializable
import java.lang.reflect.Modifier

object BundleHelper {
    private fun putBundle(bundle: Bundle, name: String, value: Any) {
        // The first matching branch wins, so boxed primitives come before Serializable, and a
        // value that is both Serializable and Parcelable is stored as Serializable.
        when (value) {
            is Int -> bundle.putInt(name, value)
            is Long -> bundle.putLong(name, value)
            is Float -> bundle.putFloat(name, value)
            is Double -> bundle.putDouble(name, value)
            is Boolean -> bundle.putBoolean(name, value)
            is IntArray -> bundle.putIntArray(name, value)
            is LongArray -> bundle.putLongArray(name, value)
            is FloatArray -> bundle.putFloatArray(name, value)
            is DoubleArray -> bundle.putDoubleArray(name, value)
            is Serializable -> bundle.putSerializable(name, value)
            is Parcelable -> bundle.putParcelable(name, value)
            is IBinder -> bundle.putBinder(name, value)
            is List<*> -> bundle.putParcelableArray(name, (value as List<Any>).toTypedArray<Parcelable>())
            is Array<*> -> bundle.putParcelableArray(name, (value as Array<Any>).toTypedArray<Parcelable>())
            else -> throw RuntimeException("unsupported type: name=$name, value=$value, type=${value::class}")
        }
    }

    fun toBundle(any: Any): Bundle = toBundle(any) { _, value -> value }

    fun toBundle(any: Any, mapper: (name: String, value: Any?) -> Any?): Bundle {
        val bundle = Bundle()
        // declaredFields covers only the fields declared by the runtime class itself, not those
        // inherited from superclasses.
        any::class.java.declaredFields.forEach { field ->
            if (!Modifier.isStatic(field.modifiers)) {
                field.isAccessible = true
                val name = field.name
                val value = mapper(name, field.get(any))
                // A value that is null after mapping is left out of the bundle, so a mapper can
                // drop a field by returning null.
                value?.let { putBundle(bundle, name, it) }
            }
        }
        return bundle
    }

    inline fun <reified T> fromBundle(bundle: Bundle, noinline mapper: (name: String, value: Any?) -> Any? = { _, value -> value }): T =
        fromBundle(T::class.java, bundle, mapper)

    fun <T> fromBundle(clazz: Class<T>, bundle: Bundle, mapper: (name: String, value: Any?) -> Any? = { _, value -> value }): T {
        // Needs an accessible no-argument constructor; any field whose key is absent from the
        // bundle keeps the value that constructor set.
        val any = clazz.newInstance()
        bundle.keySet().forEach { name ->
            val value = bundle.get(name)
            try {
                // If a value's type does not fit the field, Field.set throws
                // IllegalArgumentException, and this code does not catch it.
                clazz.getDeclaredField(name).run {
                    isAccessible = true
                    set(any, mapper(name, value))
                }
            } catch (e: NoSuchFieldException) {
                // keys without a matching field are skipped
            }
        }
        return any
    }

    fun <T> from(clazz: Class<T>, bundle: Bundle, mapper: (name: String, value: Any?) -> Any? = { _, value -> value }): T =
        fromBundle(clazz, bundle, mapper)

    inline fun <reified T> from(bundle: Bundle, noinline mapper: (name: String, value: Any?) -> Any? = { _, value -> value }): T =
        fromBundle(T::class.java, bundle, mapper)

    inline fun <reified T, reified B> from(bundles: Any?): List<T> = fromBundles<T>(bundles!!)

    inline fun <reified T> Bundle.toObject(): T = fromBundle(T::class.java, this)

    fun toBundles(list: List<*>): List<Bundle> = list.map { toBundle(it as Any) }

    inline fun <reified T> fromBundles(bundles: Any): List<T> = when (bundles) {
        is List<*> -> bundles.map { fromBundle<T>(it as Bundle) }
        is Array<*> -> bundles.map { fromBundle<T>(it as Bundle) }
        else -> throw RuntimeException("unsupported type: $bundles")
    }
}

/**
 * Casts each element to T, so a list or array holding anything that is not Parcelable fails with
 * ClassCastException.
 */
private inline fun <reified T> Array<Any>.toTypedArray(): Array<T> = map { it as T }.toTypedArray()
private inline fun <reified T> List<Any>.toTypedArray(): Array<T> = map { it as T }.toTypedArray()
