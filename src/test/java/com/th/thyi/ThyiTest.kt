/*
 * Checks Thyi end to end against a stub server that answers each request with JSON echoing its
 * method, its path with the query, its referer and token headers, and its body. JUnit makes a new
 * instance for every test, so each test gets its own server on a free port, and stop closes it
 * afterwards. The interfaces at the top mix valid methods with definitions meant to fail.
 */
package com.th.thyi

import com.google.gson.JsonSyntaxException
import com.th.thyi.annotation.DELETE
import com.th.thyi.annotation.FIELD
import com.th.thyi.annotation.GET
import com.th.thyi.annotation.PATCH
import com.th.thyi.annotation.PUT
import com.th.thyi.annotation.Path
import com.th.thyi.annotation.QUERY
import com.th.thyi.annotation.QueryBody
import com.th.thyi.inner.ApiMethod
import io.reactivex.rxjava3.core.Observable
import java.io.IOException
import java.net.ServerSocket
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.StubServer

interface TestApi {
    @GET("/echo")
    fun echoText(): Observable<String>

    @GET("/status/{code}")
    fun status(@Path("code") code: String): Observable<Echo>

    @GET("/echo")
    fun echoAsBoolean(): Observable<Boolean>

    /**
     * The path already has a query, so the QUERY and QueryBody pairs are appended after x=1.
     */
    @GET("/search?x=1")
    fun search(@QUERY("q") q: String, @QueryBody filter: Filter?): Observable<Echo>

    /**
     * Has an {id} placeholder but no Path argument, so it fails when called.
     */
    @GET("/users/{id}")
    fun noPathArgument(): Observable<Echo>

    /**
     * Has no verb annotation, yet create still accepts TestApi, so this method only fails when
     * called.
     */
    fun noHttpMethod(): Observable<Echo>

    @PUT("/items/{id}")
    fun put(@Path("id") id: String, @FIELD("name") name: String): Observable<Echo>

    @PATCH("/items/7")
    fun patch(): Observable<Echo>

    @DELETE("/items/7")
    fun remove(): Observable<Echo>
}

interface UrlApi {
    @GET("/a")
    fun slashPath(): Observable<String>

    @GET("a")
    fun plainPath(): Observable<String>

    @GET("http://other.example/x")
    fun wholeUrl(): Observable<String>
}

/**
 * create rejects both this plain String return type and the Observable<*> below, and throws before
 * any call is made.
 */
interface StringReturnApi {
    @GET("/")
    fun text(): String
}

interface StarReturnApi {
    @GET("/")
    fun any(): Observable<*>
}

class ThyiTest {
    private val stub = StubServer()
    private val thyi = Thyi()
    private val api = thyi.create(ExampleApi::class.java, stub.baseUrl)
    private val testApi = thyi.create(TestApi::class.java, stub.baseUrl)

    @AfterEach
    fun stop() = stub.close()

    @Test
    fun getFillsPathQueryAndHeadersAndDecodesTheBody() {
        val echo = api.getUser("7", "2", Filter(1, null), "secret").blockingFirst()
        // Traced: {id} becomes 7, page=2 follows, then the Filter fields give a=1&b=. The referer
        // holds the scheme and host without the port, and the GET body is empty.
        assertEquals(Echo("GET", "/users/7?page=2&a=1&b=", "http://127.0.0.1", "secret", ""), echo)
        // Query values are percent-encoded: & becomes %26, = becomes %3D and # becomes %23.
        assertEquals("/search?x=1&q=a%26b%3D&a=1&b=c%23d", testApi.search("a&b=", Filter(1, "c#d")).blockingFirst().path)
        assertEquals("/search?x=1&q=a", testApi.search("a", null).blockingFirst().path)
    }

    @Test
    fun postSendsTheFieldForm() {
        val echo = api.addUser("ann").blockingFirst()
        // The path users has no leading slash yet arrives as /users, and the FIELD argument forms
        // the body name=ann.
        assertEquals("POST /users name=ann", "${echo.method} ${echo.path} ${echo.body}")
    }

    @Test
    fun putPatchAndDeleteGoOutWithTheirOwnVerb() {
        val put = testApi.put("7", "ann").blockingFirst()
        assertEquals("PUT /items/7 name=ann", "${put.method} ${put.path} ${put.body}")
        assertEquals("PATCH", testApi.patch().blockingFirst().method)
        assertEquals("DELETE", testApi.remove().blockingFirst().method)
    }

    @Test
    fun buildRequestJoinsBaseUrlAndPath() {
        // ApiMethod gets null arguments for these parameterless methods; buildRequest only builds
        // the Request and sends nothing.
        fun url(name: String, baseUrl: String) =
                ApiMethod(UrlApi::class.java.getMethod(name), null).buildRequest(baseUrl).url.toString()
        // Whether the slash is on either side or on neither, the join gives exactly one slash; a
        // full URL ignores the base.
        assertEquals("http://h.example/a", url("slashPath", "http://h.example/"))
        assertEquals("http://h.example/a", url("slashPath", "http://h.example"))
        assertEquals("http://h.example/a", url("plainPath", "http://h.example/"))
        assertEquals("http://h.example/a", url("plainPath", "http://h.example"))
        assertEquals("http://other.example/x", url("wholeUrl", "http://h.example"))
    }

    @Test
    fun stringTypeGetsTheBodyTextAsItIs() {
        val text = testApi.echoText().blockingFirst()
        // A String return type skips Gson decoding, so the stub's JSON comes back as raw text.
        assertTrue(text.startsWith("{") && text.contains("\"path\":\"/echo\""), text)
    }

    @Test
    fun failuresArriveAsOnError() {
        testApi.status("404").test().assertError { it.message!!.contains("answered 404") }
        testApi.echoAsBoolean().test().assertError(JsonSyntaxException::class.java)
        // Binding port 0 yields a free port that is released on close, which leaves a URL where
        // the call fails with IOException.
        val closedPort = ServerSocket(0).use { it.localPort }
        thyi.create(TestApi::class.java, "http://127.0.0.1:$closedPort").echoText().test()
                .assertError(IOException::class.java)
    }

    @Test
    fun badDefinitionsThrow() {
        val stringReturn = assertThrows(IllegalStateException::class.java) { thyi.create(StringReturnApi::class.java, stub.baseUrl) }
        // checkMethodReturnType returns the same message that create throws.
        assertEquals(ApiMethod.checkMethodReturnType(StringReturnApi::class.java.getMethod("text")), stringReturn.message)
        val starReturn = assertThrows(IllegalStateException::class.java) { thyi.create(StarReturnApi::class.java, stub.baseUrl) }
        assertTrue(starReturn.message!!.contains("Can't return Observable<*>"))
        // These two throw synchronously on the call, not through onError.
        assertThrows(IllegalArgumentException::class.java) { testApi.noPathArgument() }
        assertThrows(IllegalStateException::class.java) { testApi.noHttpMethod() }
    }

    @Test
    fun objectMethodsAreAnsweredByThyi() {
        // The proxy passes toString, hashCode and equals on to the Thyi that created it.
        assertEquals(thyi.toString(), api.toString())
        assertEquals(thyi.hashCode(), api.hashCode())
        assertTrue(api.equals(thyi))
    }

    @Test
    fun logiLogsTheUrlAndQueryBody() {
        val messages = mutableListOf<String>()
        val handler = object : Handler() {
            override fun publish(record: LogRecord) {
                if (record.level == Level.INFO) messages.add(record.message)
            }
            override fun flush() {}
            override fun close() {}
        }
        // Uses the same name as Thyi's companion logger, so this handler receives the records that
        // logi writes.
        val logger = Logger.getLogger(Thyi::class.java.name)
        logger.addHandler(handler)
        // Looking the method up by name avoids listing parameter types for getMethod; building the
        // request is enough to trigger the logging.
        ApiMethod(ExampleApi::class.java.methods.first { it.name == "getUser" }, arrayOf("7", "2", Filter(1, null), "t"))
                .buildRequest("http://h.example")
        logger.removeHandler(handler)
        assertTrue(messages.contains("the url: http://h.example/users/7?page=2&a=1&b="), messages.toString())
        // The QueryBody object is logged through its toString, so b prints as null here while the
        // URL carries b=.
        assertTrue(messages.any { it.startsWith("bodyQuery: ") && it.contains("Filter(a=1, b=null)") }, messages.toString())
    }
}
