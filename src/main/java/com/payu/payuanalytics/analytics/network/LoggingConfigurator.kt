/*
 * Sets Ktor logging to the default logger at the most verbose level; ClientConfigurator applies
 * this when installing Logging.
 */
package com.payu.payuanalytics.analytics.network

import io.ktor.client.features.logging.LogLevel
import io.ktor.client.features.logging.Logging
import io.ktor.client.features.logging.Logger
import io.ktor.client.features.logging.DEFAULT

public object LoggingConfigurator : (Logging.Config) -> Unit by {
    it.logger = Logger.DEFAULT
    it.level = LogLevel.ALL
}
