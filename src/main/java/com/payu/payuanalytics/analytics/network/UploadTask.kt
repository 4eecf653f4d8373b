package com.payu.payuanalytics.analytics.network

import com.payu.payuanalytics.analytics.model.AnalyticsPayload
import io.ktor.client.HttpClient
import io.ktor.client.features.logging.c
import io.ktor.client.features.logging.d
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.request
import io.ktor.client.statement.HttpResponse
import io.ktor.http.t

internal class UploadTask(
    val payload: AnalyticsPayload,
    val url: String,
    val loggingEnabled: Boolean,
) {
    // Logs the message in chunks of at most 4000 characters.
    private fun logLongMessage(message: String) {
        if (loggingEnabled) {
            if (message.length > 4000) {
                d.a(c.a_4).a("KMM LOG FINAL" + message.substring(0, 4000))
                logLongMessage(message.substring(4000))
            } else {
                d.a(c.a_4).a("KMM LOG FINAL" + message)
            }
        }
    }

    suspend fun push() {
        try {

            logLongMessage(url)
            val client = HttpClient(ClientConfigurator)
            val builder = payload.buildRequest(HttpRequestBuilder(), url)
            builder.method = t.b.d()
            val response = client.request<HttpResponse>(builder)
            payload.handleResponse(response)
        } catch (ex: Throwable) {
            payload.onUploadFailed()
        }
    }
}
