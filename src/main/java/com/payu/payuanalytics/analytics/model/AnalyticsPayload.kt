package com.payu.payuanalytics.analytics.model

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpResponse

// A batch of analytics events: builds its upload request and hears how the upload went.
interface AnalyticsPayload {
    fun buildRequest(builder: HttpRequestBuilder, url: String): HttpRequestBuilder

    suspend fun handleResponse(response: HttpResponse)

    fun onUploadFailed()
}
