/*
 * Demonstrates the library: create turns ExampleApi into a proxy bound to a local stub server.
 * Each call returns a cold Observable, and blockingFirst subscribes to it and waits until the
 * decoded Echo arrives.
 */
package com.th.thyi

import com.th.thyi.annotation.FIELD
import com.th.thyi.annotation.GET
import com.th.thyi.annotation.HEADER
import com.th.thyi.annotation.POST
import com.th.thyi.annotation.Path
import com.th.thyi.annotation.QUERY
import com.th.thyi.annotation.QueryBody
import io.reactivex.rxjava3.core.Observable
import stubs.StubServer

/** What the stub server answers: the request as it received it. */
data class Echo(val method: String, val path: String, val referer: String?, val token: String?, val body: String)

/**
 * Used as a QueryBody, each field becomes a query pair and a null field is sent with an empty
 * value, so Filter(1, null) adds a=1&b=.
 */
data class Filter(val a: Int?, val b: String?)

interface ExampleApi {
    @GET("/users/{id}")
    fun getUser(@Path("id") id: String, @QUERY("page") page: String, @QueryBody filter: Filter,
                @HEADER("token") token: String): Observable<Echo>

    @POST("users")
    fun addUser(@FIELD("name") name: String): Observable<Echo>
}

/** Runs a GET and a POST against the stub server and prints the decoded answers. */
fun main() {
    StubServer().use { stub ->
        val api = Thyi().create(ExampleApi::class.java, stub.baseUrl)
        println(api.getUser("7", "2", Filter(1, null), "secret").blockingFirst())
        println(api.addUser("ann").blockingFirst())
    }
}
