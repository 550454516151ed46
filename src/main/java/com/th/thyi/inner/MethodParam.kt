/*
 * Pairs one call argument with the annotations of its parameter.
 */
package com.th.thyi.inner

/**
 * One argument of an API method call, with the annotations of its parameter.
 */
data class MethodParam<T>(private val annotations: List<Annotation>, val value: T) {
    fun hasAnnotation(clazz: Class<out Annotation>): Boolean {
        return annotations.any { clazz.isInstance(it) }
    }

    fun <A : Annotation> annotation(clazz: Class<A>): A {
        // first throws NoSuchElementException when no annotation matches, so check hasAnnotation
        // beforehand.
        return clazz.cast(annotations.first { clazz.isInstance(it) })
    }
}
