/*
 * Runs an OkHttp request inside a cold RxJava Observable and yields either the body text or the
 * body decoded by a Gson instance that all Thyi objects share. Nothing is sent until something
 * subscribes, and each subscription sends the request again.
 */
package com.th.thyi

import com.google.gson.Gson
import io.reactivex.rxjava3.core.Observable
import java.io.IOException
import java.lang.reflect.Type
import java.util.logging.Logger
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The client behind the proxies made by [create]: each call's request is run here.
 */
class Thyi(private val client: OkHttpClient = OkHttpClient()) {

    companion object {
        private val logger = Logger.getLogger(Thyi::class.java.name)
        private val gson = Gson()

        fun logi(msg: String) {
            logger.info(msg)
        }
    }

    /**
     * Runs the request when subscribed and emits the body decoded into type: the text as it is
     * for String, JSON otherwise. An I/O failure, a status outside 2xx or a body that doesn't
     * decode arrives as onError.
     */
    fun request(request: Request, type: Type): Observable<Any> {
        return Observable.fromCallable {
            client.newCall(request).execute().use { response ->
                val body = response.body!!.string()
                // The body is read before the status check so that the failure message includes
                // it, as in GET …/status/404 answered 404: {...}.
                if (!response.isSuccessful) {
                    throw IOException("${request.method} ${request.url} answered ${response.code}: $body")
                }
                if (type == String::class.java) body else gson.fromJson<Any>(body, type)
            }
        }
    }
}
