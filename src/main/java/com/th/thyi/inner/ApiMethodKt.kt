/*
 * Decides whether an annotation is one of the five HTTP verb annotations that ApiMethod accepts.
 */
@file:JvmName("ApiMethodKt")

package com.th.thyi.inner

import com.th.thyi.annotation.DELETE
import com.th.thyi.annotation.GET
import com.th.thyi.annotation.PATCH
import com.th.thyi.annotation.POST
import com.th.thyi.annotation.PUT

internal fun Annotation.isHttpMethod(): Boolean {
    return this is POST ||
            this is GET ||
            this is PUT ||
            this is PATCH ||
            this is DELETE
}
