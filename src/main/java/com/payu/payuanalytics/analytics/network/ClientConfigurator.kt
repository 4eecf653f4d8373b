/*
 * Configures a Ktor client by installing Logging, with settings from LoggingConfigurator.
 */
package com.payu.payuanalytics.analytics.network

import io.ktor.client.HttpClientConfig
import io.ktor.client.features.logging.Logging

public object ClientConfigurator : (HttpClientConfig<*>) -> Unit by {
    it.install(Logging, LoggingConfigurator)
}
