package com.payu.payuanalytics.analytics.model

// Collects the analytics events of a flow, in order, for the next batch.
class AnalyticsLogger {
    val events: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    fun log(event: String) {
        events.add(event)
    }
}
