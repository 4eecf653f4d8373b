package com.payu.payuanalytics.analytics.network

import io.ktor.client.features.logging.LogLevel
import io.ktor.client.features.logging.Logging
import io.ktor.client.features.logging.c
import io.ktor.client.features.logging.d

public object LoggingConfigurator : (Logging.Config) -> Unit by {
    it.logger = d.a(c.a_4)
    it.level = LogLevel.ALL
}
