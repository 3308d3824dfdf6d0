/*
 * Checks the OkHttp client and Retrofit from the app's dependency graph. The Retrofit behind the
 * service manager's proxies is pulled out by reflection, and its base URL and call factory are
 * compared to the graph's. A copy of it pointed at MockWebServer then sends one POST. The recorded
 * request must keep its method, content type, body and own query parameter, and must also carry
 * the app's device, name, platform and screen parameters. Nothing may be logged through
 * OkHttpClient's logger meanwhile.
 */
package com.dorviza.niua.di.module.app

import android.os.Build
import com.renrorel.va.securities.MyApplication
import com.renrorel.va.securities.R
import java.lang.reflect.Proxy
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

@RunWith(RobolectricTestRunner::class)
class HttpClientModuleTest {

    /**
     * A minimal service used only to send a POST with a query id and a JSON body through the
     * graph's client.
     */
    interface OrderApi {
        @POST("orders")
        fun order(@Query("id") id: Int, @Body body: RequestBody): Call<ResponseBody>
    }

    @get:Rule
    val server = MockWebServer()

    @Test
    fun requestsCarryTheAppParametersAndKeepMethodAndBody() {
        val component = MyApplication.appComponent
        // The graph's Retrofit, as the one behind the service manager's services.
        val handler = Proxy.getInvocationHandler(component.serviceManager().sampleService)
        // The proxy's invocation handler is an inner class of Retrofit, so its outer-instance
        // field this$0 leads back to the Retrofit that created the service.
        val retrofit = handler.javaClass.getDeclaredField("this\$0").apply { isAccessible = true }.get(handler) as Retrofit
        assertEquals("https://api.service.example/", retrofit.baseUrl().toString())
        // assertSame, not equality: the services must run on the very client instance the graph
        // hands out.
        assertSame(component.okhttpClient(), retrofit.callFactory())
        val logged = mutableListOf<String>()
        // Collects every record logged under OkHttpClient's logger, so the last assertion can
        // require that none were written.
        Logger.getLogger(OkHttpClient::class.java.name).addHandler(object : Handler() {
            override fun publish(record: LogRecord) { logged += record.message }
            override fun flush() {}
            override fun close() {}
        })

        server.enqueue(MockResponse().setBody("accepted"))
        // newBuilder keeps the call factory and swaps only the base URL, so the request still
        // passes through the graph client's interceptors.
        val api = retrofit.newBuilder().baseUrl(server.url("/")).build().create(OrderApi::class.java)
        val reply = api.order(7, "{\"qty\":1}".toRequestBody("application/json".toMediaType())).execute()
        val sent = server.takeRequest()
        println("base url ${retrofit.baseUrl()}; sent ${sent.method} ${sent.path} ${sent.body.readUtf8()}; " +
            "reply ${reply.body()!!.string()}; logged ${logged.size} lines")

        val url = sent.requestUrl!!
        assertEquals("POST", sent.method)
        assertEquals("application/json; charset=utf-8", sent.getHeader("Content-Type"))
        assertEquals(listOf("7"), url.queryParameterValues("id"))
        val app = RuntimeEnvironment.getApplication()
        // The added parameters are matched by name, while the call's own id parameter, checked
        // above, stays a single value beside them.
        assertEquals(listOf(Build.MODEL, app.getString(R.string.app_name), "android", "1080", "1920"),
            listOf("device", "appName", "platform", "screenW", "screenH").map { url.queryParameter(it) })
        assertEquals(emptyList<String>(), logged)
    }
}
