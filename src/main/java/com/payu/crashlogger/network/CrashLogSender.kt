/*
 * Posts a crash report to a Sentry endpoint over HttpURLConnection. The payload's string form is
 * sent as the body, with an auth header built from the key. A reply is read only if connecting and
 * writing finished without throwing. Errors at either stage are logged through CrashLogger rather
 * than thrown.
 */
package com.payu.crashlogger.network

import com.payu.crashlogger.CrashLogger
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

internal object CrashLogSender {
    // Returns the server's JSON reply, or the payload itself when the report could not be sent or the server does not answer 200 with JSON.
    fun postReport(
        sentryDsnUrl: String,
        payload: JSONObject?,
        timeout: Int,
        sentryKey: String
    ): JSONObject? {
        var urlConnection: HttpURLConnection? = null
        var response: JSONObject? = JSONObject()
        val data = payload?.toString()
        try {
            val url = URL(sentryDsnUrl)

            urlConnection = url.openConnection() as HttpURLConnection

            urlConnection.doOutput = true

            urlConnection.requestMethod = "POST"

            // -1 keeps the default connect timeout; only the connect timeout is set, so reads use
            // the default.
            if (timeout != -1) {
                urlConnection.connectTimeout = timeout
            }

            urlConnection.setRequestProperty(
                "Content-Type",
                "application/x-www-form-urlencoded"
            )

            val authHeader  = "Sentry sentry_version=7," +
                    "sentry_client=com.payu.crashlogger/1.1.3,"+
                    "sentry_key=${sentryKey}"

            urlConnection.setRequestProperty(
                "X-Sentry-Auth",
                authHeader
            )

            // This is the UTF-8 byte count, not the character count, so "é" adds 2; it matches the
            // bytes written below.
            if (data != null) {
                urlConnection.setRequestProperty(
                    "Content-Length",
                    data.toByteArray().size.toString()
                )
            }

            // With a null payload no body is written.
            data?.let {
                urlConnection.outputStream
                    .use { it.write(data.toByteArray()) }
            }


        } catch (ex: Exception) {
            // Setting the connection to null sends control to the "Http null" branch instead of
            // reading a reply.
            urlConnection?.disconnect()
            urlConnection = null
            CrashLogger.log("Ex " + ex.message)
            response = payload
        }

        if (urlConnection != null) {

            CrashLogger.log("Http Call to Server")
            try {
                // Reading responseCode completes the request. Only exactly 200 is parsed, so a 201
                // or 204 also returns the payload.
                if (urlConnection.responseCode == HttpURLConnection.HTTP_OK) {

                    val inputStream = BufferedInputStream(urlConnection.inputStream)
                    val bufferedReader =
                        BufferedReader(InputStreamReader(inputStream))
                    val stringBuilder = StringBuilder()
                    bufferedReader.forEachLine { stringBuilder.append(it) }

                    // A 200 body that is not a JSON object throws JSONException, which is caught
                    // below and also returns the payload.
                    response = JSONObject(stringBuilder.toString())
                    CrashLogger.log("Data " + stringBuilder.toString())
                    CrashLogger.log("response $response")
                    CrashLogger.log("Http Response " + urlConnection.responseCode)
                } else {
                    CrashLogger.log("Error ")
                    response = payload
                }
            } catch (ex: Exception) {
                CrashLogger.log("Ex " + ex.message)
                response = payload
            } finally {
                // This runs on both success and failure, so the connection is released either way.
                urlConnection.disconnect()
            }
        } else {
            CrashLogger.log("Http null")
        }

        return response
    }
}
