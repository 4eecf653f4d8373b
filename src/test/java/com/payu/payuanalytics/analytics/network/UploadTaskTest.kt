package com.payu.payuanalytics.analytics.network

import com.payu.payuanalytics.analytics.model.AnalyticsPayload
import io.ktor.client.HttpClient
import io.ktor.client.features.feature
import io.ktor.client.features.logging.Logging
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readText
import io.ktor.content.TextContent
import io.ktor.http.ContentType
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.ReportServer

@RunWith(RobolectricTestRunner::class)
class UploadTaskTest {

    private class Batch(val events: String) : AnalyticsPayload {
        var answer: String? = null
        var failed = false
        var client: HttpClient? = null

        override fun buildRequest(builder: HttpRequestBuilder, url: String): HttpRequestBuilder {
            builder.url(url)
            builder.body = TextContent(events, ContentType.Application.Json)
            return builder
        }

        override suspend fun handleResponse(response: HttpResponse) {
            answer = "${response.status.value} ${response.readText()}"
            client = response.call.client
        }

        override fun onUploadFailed() {
            failed = true
        }
    }

    @Test
    fun batchIsPostedAndTheAnswerHandled() {
        ReportServer().use { server ->
            val batch = Batch("""[{"key":"upi_socket","value":"/upi/verify"},{"key":"upi_socket","value":"finish"}]""")
            runBlocking { UploadTask(batch, server.url() + "/analytics", true).push() }
            assertEquals("200 {\"received\":2}", batch.answer)
            assertEquals("POST", server.received[0].method)
            assertEquals(batch.events, server.received[0].body)
            // the client logs only when asked and is closed after its upload
            runBlocking { UploadTask(batch, server.url() + "/analytics", false).push() }
            assertEquals(null, batch.client!!.feature(Logging))
            assertEquals(false, batch.client!!.isActive)
        }
    }

    @Test
    fun refusedBatchCallsOnUploadFailed() {
        ReportServer().use { server ->
            val batch = Batch("[]")
            runBlocking { UploadTask(batch, server.url() + "/analytics", false).push() }
            assertEquals(1, server.received.size)
            assertEquals(true, batch.failed)
            assertEquals(null, batch.answer)
        }
    }
}
