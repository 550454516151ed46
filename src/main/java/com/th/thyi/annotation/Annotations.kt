/*
 * Declares the annotations that turn an interface into an HTTP API. Each function carries one verb
 * annotation that holds the path. Each parameter annotation says where its argument goes: a path
 * placeholder, a header, a query pair, a query object or a form field.
 */
package com.th.thyi.annotation

// Read by reflection on every call (ApiMethod), so they keep Kotlin's default runtime retention.

/** HTTP methods of an API method; value is its path, which may hold {name} placeholders. */
@Target(AnnotationTarget.FUNCTION)
annotation class GET(val value: String)

/**
 * As with GET, the path may start with a slash or not and may carry its own query, such as
 * /search?x=1; a full URL replaces the base URL.
 */
@Target(AnnotationTarget.FUNCTION)
annotation class POST(val value: String)

@Target(AnnotationTarget.FUNCTION)
annotation class PUT(val value: String)

@Target(AnnotationTarget.FUNCTION)
annotation class PATCH(val value: String)

@Target(AnnotationTarget.FUNCTION)
annotation class DELETE(val value: String)

/** The argument fills the path's {value} placeholder. */
@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class Path(val value: String)

/** The String argument is sent as the request header key. */
@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class HEADER(val key: String)

/** The String argument is added to the query string as key=argument. */
@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class QUERY(val key: String)

/** The argument's non-static fields are added to the query string, after the QUERY pairs. */
@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class QueryBody

/** The String argument is sent as the form field key of a POST, PUT or PATCH. */
@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class FIELD(val key: String)
