/*
 * Turns one call to an annotated interface method, together with its arguments, into an OkHttp
 * Request. The constructor pairs each parameter's annotations with its argument. buildRequest
 * takes the path from the single HTTP verb annotation, fills its {name} placeholders from Path
 * arguments and joins it to the base URL. It then appends a query built from QUERY and QueryBody
 * arguments, sets HEADER values plus a referer, and attaches a form body of FIELD values for POST,
 * PUT and PATCH. checkMethodReturnType and returnType require an Observable<T> with a concrete T
 * and expose that T.
 */
package com.th.thyi.inner

import com.th.thyi.Thyi
import com.th.thyi.annotation.DELETE
import com.th.thyi.annotation.FIELD
import com.th.thyi.annotation.GET
import com.th.thyi.annotation.HEADER
import com.th.thyi.annotation.PATCH
import com.th.thyi.annotation.POST
import com.th.thyi.annotation.PUT
import com.th.thyi.annotation.Path
import com.th.thyi.annotation.QUERY
import com.th.thyi.annotation.QueryBody
import io.reactivex.rxjava3.core.Observable
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.net.URL
import java.net.URLEncoder
import java.util.regex.Pattern
import okhttp3.FormBody
import okhttp3.Headers.Companion.toHeaders
import okhttp3.Request

class ApiMethod internal constructor(private val method: Method, private val args: Array<out Any?>?) {
    /**
     * Each parameter is paired with the argument at the same index. A null argument is kept as "",
     * which still counts as a String for the HEADER, QUERY, Path and FIELD lookups and is dropped
     * by the QueryBody filter.
     */
    private val params: List<MethodParam<*>> = method.parameterAnnotations.mapIndexed { index, paramAnnotations ->
        MethodParam(paramAnnotations.toList(), args!![index] ?: "")
    }
    private val annotations = method.annotations.toList()

    companion object {
        // Returns an error message, or "" when the return type is accepted; callers treat any
        // non-blank result as a failure. For example, Observable<User> gives "" and Observable<*>
        // gives the wildcard message.
        fun checkMethodReturnType(method: Method): String {
            if (!method.returnType.isAssignableFrom(Observable::class.java)) {
                return "Method " + method.name + " return type is wrong. We only support return Observable for now"
            }
            val returnType = method.genericReturnType as ParameterizedType
            return if (returnType.actualTypeArguments.size != 1) {
                "Method " + method.name + " return type is wrong. Should return rxjava Observable<SomeType>, you should specify the SomeType clearly."
            } else if (returnType.actualTypeArguments[0] is WildcardType) {
                "Method " + method.name + " return type is wrong. Can't return Observable<*>, you should specify the type clearly."
            } else {
                ""
            }
        }
    }

    fun buildRequest(baseUrl: String): Request {
        val headers = LinkedHashMap<String, String>()
        // Headers are kept one value per key in insertion order, so a later HEADER argument with
        // the same key replaces an earlier one.
        getHeaders().map { header ->
            headers.put(header.annotation(HEADER::class.java).key, header.value.toString())
        }
        val url = buildPath().let {
            when {
                it.startsWith("http").or(it.startsWith("https:")) -> {
                    it
                }
                baseUrl.endsWith("/").and(it.startsWith("/")) -> {
                    baseUrl + it.substring(1)
                }
                baseUrl.endsWith("/").not().and(it.startsWith("/").not()) -> {
                    "$baseUrl/$it"
                }
                else -> baseUrl + it
            }
        }.let { packageGetParam(it, buildQuery()) }
        Thyi.logi("the url: $url")
        // referer is the scheme and host of the request url
        val refer = runCatching {
            URL(url).run {
                protocol + "://" + host
            }
        }.onFailure { it.printStackTrace() }.getOrElse { "" }
        // Added after the parameter headers, so it replaces a HEADER argument keyed exactly
        // "referer".
        headers.put("referer", refer)
        val rb = Request.Builder().url(url).headers(headers.toHeaders())
        // Each request goes out with the verb of its annotation. POST, PUT and PATCH attach a body,
        // built from the String FIELD parameters as a form; GET and DELETE go without one.
        val httpMethod = getMethod()
        // The simple name of the annotation class, such as "POST", is sent as the HTTP method.
        val verb = httpMethod.annotationClass.java.simpleName
        if (httpMethod is POST || httpMethod is PUT || httpMethod is PATCH) {
            val postBuilder = FormBody.Builder()
            getField().map {
                postBuilder.add(it.annotation(FIELD::class.java).key, it.value.toString())
            }
            // With no FIELD arguments the body is an empty form.
            rb.method(verb, postBuilder.build())
        } else {
            rb.method(verb, null)
        }
        return rb.build()
    }

    private fun packageGetParam(url: String, queryString: String): String {
        if (queryString.isEmpty()) {
            return url
        }
        // For example, "u?a=1" with "b=2" gives "u?a=1&b=2", while "u?" with "b=2" gives "u?b=2".
        val sb = StringBuilder(url)
        // A "?" is added when the URL has none; else an "&" unless the URL already ends with "?" or "&".
        if (!url.contains("?")) {
            sb.append("?")
        } else if (!url.endsWith("?") && !url.endsWith("&")) {
            sb.append("&")
        }
        return sb.toString() + queryString
    }

    /**
     * Keeps the parameters that carry the annotation and whose value is an instance of valueClass.
     * Values of any other type are skipped without error, and the cast to MethodParam<V> is
     * unchecked.
     */
    private fun <V : Any> getParams(clazz: Class<out Annotation>, valueClass: Class<out V>): List<MethodParam<V>> {
        return params.filter {
            it.hasAnnotation(clazz)
        }.filter {
            it.value != null && valueClass.isAssignableFrom(it.value.javaClass)
        }.map { it as MethodParam<V> }
    }

    private fun getHeaders(): List<MethodParam<String>> {
        return getParams(HEADER::class.java, String::class.java)
    }

    private fun getStringQuery(): List<MethodParam<String>> {
        return getParams(QUERY::class.java, String::class.java)
    }

    private fun getPathList(): List<MethodParam<String>> {
        return getParams(Path::class.java, String::class.java)
    }

    private fun getField(): List<MethodParam<String>> {
        return getParams(FIELD::class.java, String::class.java)
    }

    private fun getMethod(): Annotation {
        // Zero or several verb annotations throw. This runs again on every call to buildRequest,
        // isGet and path.
        val annos = annotations.filter { it.isHttpMethod() }
        if (annos.size != 1) {
            throw IllegalStateException(method.name + " should have one and only one method annotation.")
        }
        return annos[0]
    }

    val isGet: Boolean
        get() = getMethod() is GET

    private val path: String
        get() {
            // Every verb branch reads the same value property. The else branch is reached only if
            // this list and isHttpMethod differ.
            return when (val httpMethod = getMethod()) {
                is GET -> {
                    httpMethod.value
                }
                is POST -> {
                    httpMethod.value
                }
                is PUT -> {
                    httpMethod.value
                }
                is PATCH -> {
                    httpMethod.value
                }
                is DELETE -> {
                    httpMethod.value
                }
                else -> {
                    throw IllegalStateException("$method method annotation is not right. ")
                }
            }
        }

    val returnType: Type
        get() {
            // Throws IllegalStateException carrying the checkMethodReturnType message. Otherwise
            // Observable<User> yields User.
            val errMsg = checkMethodReturnType(method)
            if (errMsg.isNotBlank()) {
                throw IllegalStateException(errMsg)
            }
            val returnType = method.genericReturnType as ParameterizedType
            return returnType.actualTypeArguments[0]!!
        }

    /**
     * QUERY pairs come first, then body fields. For example, page=2 with a body {a=1, b=null}
     * gives "page=2&a=1&b=". Values are URL-encoded. A repeated QUERY key keeps its last value.
     * A null body (passed on as "") adds nothing.
     */
    private fun buildQuery(): String {
        val queries = getStringQuery().associate {
            it.annotation(QUERY::class.java).key to it.value
        }
        // An empty string here is a null argument, so it adds no pairs.
        val bodyQuery = getParams(QueryBody::class.java, Any::class.java).filter { it.value != "" }
        Thyi.logi("bodyQuery: $bodyQuery")
        // body objects contribute their non-static fields as name=value pairs
        return listOf(
                queries.map { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }.joinToString("&"),
                (bodyQuery.map { param ->
                    val obj = param.value
                    // declaredFields lists only the class's own fields, not inherited ones, and
                    // the JVM does not guarantee their order. A null field gives "name=", and
                    // field names are not encoded.
                    obj.javaClass.declaredFields.map { field ->
                        if (Modifier.isStatic(field.modifiers).not()) {
                            field.isAccessible = true
                            field.name.plus("=").plus(URLEncoder.encode(field.get(obj)?.toString() ?: "", "UTF-8"))
                        } else ""
                    }.filter {
                        it.isNotBlank()
                    }.joinToString("&")
                }).filter {
                    it.isNotBlank()
                }.joinToString("&")
        ).filter { it.isNotBlank() }.joinToString("&")
    }

    /**
     * Example: "/users/{id}/posts" with a Path("id") argument "7" gives "/users/7/posts". A
     * placeholder with no matching Path argument throws IllegalArgumentException. Values are
     * inserted without URL encoding.
     */
    private fun buildPath(): String {
        return path.let {
            val p = Pattern.compile("(\\{([^{}]+)\\})")
            val m = p.matcher(it)
            val pathPlaceHolderList = arrayListOf<String>()
            while (m.find()) {
                // Group 2 is the placeholder name without its braces.
                m.group(2)?.apply { pathPlaceHolderList.add(this) }
            }
            if (pathPlaceHolderList.isNotEmpty()) {
                var realPath = it
                pathPlaceHolderList.forEach { placeHolder ->
                    realPath = realPath.replace(
                            "{$placeHolder}",
                            getPathList().associate {
                                it.annotation(Path::class.java).value to it.value
                            }[placeHolder]
                                    ?: throw IllegalArgumentException("Method " + method.name + "'s path is wrong, can't find path: " + placeHolder)
                    )
                }
                realPath
            } else {
                it
            }
        }
    }
}
