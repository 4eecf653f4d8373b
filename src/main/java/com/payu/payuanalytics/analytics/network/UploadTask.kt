/*
 * Uploads one analytics payload as a POST with a ktor HttpClient. The payload builds the request
 * and handles the response. Any error goes to onUploadFailed instead of propagating.
 */
package com.payu.payuanalytics.analytics.network

import com.payu.payuanalytics.analytics.model.AnalyticsPayload
import io.ktor.client.HttpClient
import io.ktor.client.features.logging.Logger
import io.ktor.client.features.logging.DEFAULT
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.request
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod

internal class UploadTask(
    val payload: AnalyticsPayload,
    val url: String,
    val loggingEnabled: Boolean,
) {
    // Logs the message in chunks of at most 4000 characters.
    private fun logLongMessage(message: String) {
        if (loggingEnabled) {
            // A recursive split, so a 9000-character message logs as 4000, 4000 and 1000, each
            // with the prefix.
            if (message.length > 4000) {
                Logger.DEFAULT.log("KMM LOG FINAL" + message.substring(0, 4000))
                logLongMessage(message.substring(4000))
            } else {
                Logger.DEFAULT.log("KMM LOG FINAL" + message)
            }
        }
    }

    suspend fun push() {
        try {

            logLongMessage(url)
            // A new client is made for each push and closed by use. ClientConfigurator is applied
            // only when logging is on.
            HttpClient { if (loggingEnabled) ClientConfigurator(this) }.use { client ->
                val builder = payload.buildRequest(HttpRequestBuilder(), url)
                builder.method = HttpMethod.Post
                val response = client.request<HttpResponse>(builder)
                payload.handleResponse(response)
            }
        } catch (ex: Throwable) {
            // Catching Throwable also catches coroutine cancellation, so it too counts as a failed
            // upload.
            payload.onUploadFailed()
        }
    }
}
