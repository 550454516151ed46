package com.th.thyi

import com.th.thyi.inner.ApiMethod
import io.reactivex.rxjava3.core.Observable
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy

/**
 * create a proxy instance that is proxied for define.
 *
 * usage：
 * ```
 * interface TestApi{
 *
 *     fun getCategories(): Observable<Array<Category>>
 *
 *     fun checkHost(): Observable<Boolean>
 *
 * }
 *
 * val api = thyi.create(TestApi::class.java, "http://api.example:3000")
 * api.checkHost().subscribe {
 * //todo
 * }
 * ```
 * @param define the define schema class
 * @param baseUrl the target request url
 */
fun <T : Any> Thyi.create(define: Class<T>, baseUrl: String): T {
    //check method define are configured correctly.
    define.declaredMethods.forEach {
        if (it.declaringClass != Any::class.java) {
            // A blank result means the method is valid. Any other text is thrown by error() as an
            // IllegalStateException, so a bad definition fails here at create time rather than on
            // the first call.
            ApiMethod.checkMethodReturnType(it)
                    .takeIf { it.isNotBlank() }?.apply {
                        error(this)
                    }
        }
    }

    return Proxy.newProxyInstance(
            define.classLoader,
            arrayOf(define),
            InvocationHandler { _, method, args ->
                if (method.declaringClass == Any::class.java) {
                    //if invoke Object's methods, then pass it to the Thyi instance.
                    method.invoke(this, *(args ?: emptyArray()))
                } else {
                    // args is null when the method takes no parameters.
                    doProxyRequest(baseUrl, method, args)
                }
            }
    ) as T
}

private fun Thyi.doProxyRequest(baseUrl: String, method: Method, args: Array<out Any>?): Observable<Any> {
    // The failure is delivered through the returned Observable, not thrown to the caller.
    return if (!method.isReturnObservable()) {
        Observable.error(IllegalStateException("method $method should return a rxjava Observable"))
    } else {
        ApiMethod(method, args).run {
            request(buildRequest(baseUrl), returnType)
        }
    }
}

private fun Method.isReturnObservable(): Boolean {
    // True when the declared return type is Observable or one of its supertypes, so a method
    // declared to return Any also passes this check.
    return this.returnType.isAssignableFrom(Observable::class.java)
}
