/*
 * Keeps one process-wide 3DS2 SDK instance and uses it to produce device details for a card
 * payment. initialise creates the instance, configures it from a ThreeDSConfig through
 * buildSdkConfig, and stores it in a shared mutable field of this object; it also stores the
 * Activity. collectDeviceData reads those fields and stores a transaction, so it must run after a
 * successful initialise, or it answers with a failure response. Handled outcomes come back as a
 * ThreeDSResponse, where 0 with a null message marks success and 1 with a message marks failure,
 * while progress and timings go to SdkLogger.
 */
package com.payu.threeDS2.utils

import android.app.Activity
import com.payu.threeDS2.config.SdkConstants
import com.payu.threeDS2.config.ThreeDSConfig
import com.payu.threedsbase.data.DeviceDataRequest
import com.payu.threedsbase.data.DeviceDetails
import com.payu.threedsbase.data.SdkWarning
import com.payu.threedsbase.data.ThreeDSResponse
import com.payu.threedsbase.enums.CardScheme
import com.payu.threedsbase.enums.WarningSeverity
import com.wibmo.threeds2.sdk.cfg.f
import com.wibmo.threeds2.sdk.cfg.k
import com.wibmo.threeds2.sdk.m
import com.wibmo.threeds2.sdk.n
import java.util.Date

object ThreeDsManager {

    /**
     * Set only after the SDK's c() call returns without throwing, so a failed initialise leaves it
     * null and a later call can try again; nothing in this object clears it once set.
     */
    @JvmField
    var sdk: m? = null
    /**
     * Overwritten on every collectDeviceData call that passes the scheme, version and SDK checks,
     * and set to null when the scheme is neither VISA nor MASTERCARD.
     */
    @JvmField
    var transaction: n? = null
    /**
     * Context passed to logging and event tracking; it stays null until the first initialise, and
     * every initialise call overwrites it, even when the SDK already exists.
     */
    @JvmField
    var activity: Activity? = null

    fun initialise(activity: Activity, config: ThreeDSConfig): ThreeDSResponse {

        this.activity = activity

        // Reuse the existing SDK instance and report its current warnings
        if (sdk != null) {
            SdkLogger.instance.logEvent(activity, "ThreeDS SDK",
                "Wibmo SDK already initialised, returned same instance")
            // The stored instance is reused, and the config argument is not read on this path;
            // each item from a() is mapped into an SdkWarning from its a(), b() and c() values.
            val warnings = sdk!!.a()
            val sdkWarnings = ArrayList<SdkWarning>()
            for (warning in warnings) {
                val sdkWarning = SdkWarning(
                    warning.a(),
                    warning.b(),
                    when (warning.c()) {
                        // Used as an expression without else, this when must be exhaustive over k,
                        // so LOW, MEDIUM and HIGH each map to the WarningSeverity of the same
                        // name.
                        k.LOW -> WarningSeverity.LOW
                        k.MEDIUM -> WarningSeverity.MEDIUM
                        k.HIGH -> WarningSeverity.HIGH
                    }
                )
                sdkWarnings.add(sdkWarning)
            }
            // Status 0 here means the existing instance was kept, not that a new one was built.
            return ThreeDSResponse(
                0, null,
                sdkWarnings
            )
        }
        SdkLogger.instance.logEvent(activity, "ThreeDS SDK", "ThreeDS SDK initialisation Started")
        // A fresh instance is created on each call that gets this far; it becomes the shared one
        // only once c() succeeds.
        val wibmoSdk: m = com.wibmo.threeds2.sdk.impl.a()
        // validate() runs outside the try, so anything it throws reaches the caller instead of
        // becoming a status-1 response.
        config.validate()

        // Only the three SDK error types caught below become status-1 responses; any other
        // exception propagates.
        return try {
            wibmoSdk.c(activity, buildSdkConfig(config), "en_us", null)
            sdk = wibmoSdk
            SdkLogger.instance.logEvent(
                activity, "ThreeDS SDK",
                "ThreeDS SDK successfully initialised"
            )
            // Warnings from the new instance go through ParamConverter, unlike the reuse path
            // above, which builds each SdkWarning inline.
            ThreeDSResponse(
                0, null,
                ParamConverter.instance.convertParams(wibmoSdk.a())
            )
        } catch (e: com.wibmo.threeds2.sdk.error.a) {
            SdkLogger.instance.logEvent(activity, "ThreeDS SDK",
                "ThreeDS SDK initialisation failed ${e.message}")
            ThreeDSResponse(
                1, e.message,
                null
            )

        } catch (e: com.wibmo.threeds2.sdk.error.b) {
            SdkLogger.instance.logEvent(activity, "ThreeDS SDK",
                "SDK already initialised ${e.message}")
            // A fixed text replaces the exception message here, while the other two failure
            // branches pass e.message through, which may be null.
            ThreeDSResponse(
                1, "SDK already initialised.",
                null
            )
        } catch (e: com.wibmo.threeds2.sdk.error.d) {
            SdkLogger.instance.logEvent(activity, "ThreeDS SDK",
                "Wibmo initialization RunTimeException ${e.message}")
            ThreeDSResponse(
                1, e.message,
                null
            )
        }
    }

    /**
     * The checks run in order (missing scheme or version, missing SDK, unsupported scheme), and
     * the first that fails decides the message; the missing-SDK case returns without logging.
     */
    fun collectDeviceData(request: DeviceDataRequest): ThreeDSResponse {
        // Logged durations are now minus this start; for example, a start at 1000 ms and a log at
        // 1240 ms records 240.
        val eventStartTime = System.currentTimeMillis()

        val scheme = request.cardScheme
        val version = request.threeDSVersion

        if (scheme == null || version == null) {
            SdkLogger.instance.logEventWithDuration(activity, "ThreeDS SDK",
                "Card scheme or ThreeDS version cannot be null", (System.currentTimeMillis() - eventStartTime))
            return ThreeDSResponse(
                1, "Card scheme or ThreeDS version cannot be null",
                null
            )
        }

        // This local copy shadows the field, so the rest of the method works with a non-null
        // value.
        val sdk = sdk ?: return ThreeDSResponse(1, "ThreeDS SDK is not initialised", null)
        // The ids "m0001" and "v0001" are the ones registered in buildSdkConfig; for example, VISA
        // calls sdk.b with "v0001" and the request's version, and any other scheme stores null.
        transaction =
            when (scheme) {
                CardScheme.MASTERCARD -> {
                    sdk.b("m0001", version)
                }
                CardScheme.VISA -> {
                    sdk.b("v0001", version)
                }
                else -> null
            }

        // The logged text and the returned message differ here; callers only see the scheme hint.
        if (transaction == null) {
            SdkLogger.instance.logEventWithDuration(activity, "ThreeDS SDK",
                "Error while creating transaction to generate device details, please try again.",
                (System.currentTimeMillis() - eventStartTime))
            return ThreeDSResponse(
                1, "Scheme not recognised, please try with VISA or MASTERCARD.",
                null
            )
        }

        try {
            // The transaction's b() value and the current time are passed to l.b, and only error.d
            // thrown in this block is caught.
            val parq: com.wibmo.threeds2.sdk.pojo.j = com.wibmo.threeds2.sdk.l.b(transaction!!.b(), Date())
            // Eight values are passed in a fixed order, four of them from parq.c(), with f()
            // placed before e(); the DeviceDetails constructor depends on this order.
            val deviceFingerPrint = DeviceDetails(
                parq.a(),
                parq.b(),
                parq.c().a(),
                parq.c().b(),
                parq.c().c(),
                parq.c().d(),
                parq.f(),
                parq.e()
            )
            SdkLogger.instance.logEventWithDuration(activity, "ThreeDS SDK", deviceFingerPrint.toString(),
                (System.currentTimeMillis() - eventStartTime))
            // The success event is tracked only after DeviceDetails is built, so a throw while
            // reading parq skips it.
            EventTracker.instance.trackEvent(activity,
                "3DS_DEVICE_COLLECTION",
                "success")
            return ThreeDSResponse(
                0, null,
                deviceFingerPrint
            )
        } catch (e: com.wibmo.threeds2.sdk.error.d) {
            // This branch logs and tracks a failure the same way the success branch does, but
            // returns the exception message, which may be null.
            SdkLogger.instance.logEventWithDuration(
                activity, "ThreeDS SDK",
                "Exception occurred while generating pArq ${e.message}", (System.currentTimeMillis() - eventStartTime)
            )
            EventTracker.instance.trackEvent(activity, "3DS_DEVICE_COLLECTION", "failure")
            return ThreeDSResponse(
                1, e.message,
                null
            )
        }
    }


    /**
     * Returns the builder itself as the f passed to the SDK's c() call; initialise calls it only
     * after validate(), so merchant values arrive checked on that path.
     */
    fun buildSdkConfig(config: ThreeDSConfig): f {
        val builder = f()
        builder.n("eyJ4NWMiOlsiTUlJRGVqQ0NBbUtnQXdJQkFnSUVYUURURkRBTkJna3Foa2lHOXcwQkFRc0ZBREJcL01Rc3dDUVlEVlFRR0V3SkpUakVTTUJBR0ExVUVDQXdKUzJGeWJtRjBZV3RoTVJJd0VBWURWUVFIREFsQ1pXNW5ZV3gxY25VeERqQU1CZ05WQkFvTUJYZHBZbTF2TVJRd0VnWURWUVFMREF0RmJtZHBibVZsY21sdVp6RWlNQ0FHQTFVRUF3d1pkMmxpYlc4dGMzUmhaMmx1WnkxelpHc3RiR2xqWlc1elpUQWVGdzB4T1RBMk1USXhNREkxTWpSYUZ3MHlOREEyTVRJeE1ESTFNalJhTUg4eEN6QUpCZ05WQkFZVEFrbE9NUkl3RUFZRFZRUUlEQWxMWVhKdVlYUmhhMkV4RWpBUUJnTlZCQWNNQ1VKbGJtZGhiSFZ5ZFRFT01Bd0dBMVVFQ2d3RmQybGliVzh4RkRBU0JnTlZCQXNNQzBWdVoybHVaV1Z5YVc1bk1TSXdJQVlEVlFRRERCbDNhV0p0YnkxemRHRm5hVzVuTFhOa2F5MXNhV05sYm5ObE1JSUJJakFOQmdrcWhraUc5dzBCQVFFRkFBT0NBUThBTUlJQkNnS0NBUUVBMW9KTDcxWlVGbUxkaFwvcTNiZnpheXBVUGcxRlpQQ1NkSHZ2cGJJNXJcL2JZXC84UFo5WE9DN00xV2FhcWxxQXM2a2FiMjdpTFZvZXhHSkt5alhVNmNlWjZTbzlqWkhCb2xGenptK3FDRm11U0h4UEVLUERPXC9pcWQxNWVpdEswQ1wvUlFNWmJya1ZwdkpWSzhpM2hVY2YrYkljbFZTdmdVVVp4bkhKVUxsUDNPQitQS2lcL3ZuMWtIWXpPRjBDTFJTZmZtXC8yWFZRaWhvbDF1M2tRRzl4UkFVd3dvMzVWQUtOSnJQZmprMjdSVTVPSUxVQ1hPSTA5SlNWZkIxRWh2VUw1VTFFeHF1aFRhbm1ITEdkMG5cLzNyZ04rTGo1RFNtYUhpNHd3dFFBRnJEZlhMNFZRTG1SalV3a01KTGtDa2dqbWgrU2l6cDFIYUFEMDFjcXNkTzc5Wm5FcndJREFRQUJNQTBHQ1NxR1NJYjNEUUVCQ3dVQUE0SUJBUUFRN1pVTTY5aW82NUlrbTRmT0U0blVxYWJ6SWQ5WG1qY1NsWDdReFl4aFl6RkpkdFJ2NFN3RUo2Z3pvR3lkYTZcL1lsN0lmQXVsTUxadTU0d0dZWG5Sd0oxcGVpK2Q3VWdDM250b3RQMHZXV21hTHhpMzFUVzg4ZEhBWTNYeHB3MDRhVjA3YXYyc0laOFptZFBDMDhoKzBBbzI4WkxFeXZLZ2RnUFVCbHNoRms0TU13ZUJhTEtTNHBxSWppdnFJZldjVlI2UkV1dUpsY2QxM2w1SHRyWnlwXC9XUGM2Q2pXa1RGQjBja01jWVB6UUQzZ2ZubFlDSnVvcjVOWlpCMDV3d2hIampSK0U2RzZZUmJVSU1ZZFZoTWFZNkc2RzBlZ2tZR3lld1RmcVwvWjdnczg2QnZ4Qk1xdHB6Q0VjYXJZeTVVZGkwYU1uRjQrV3FVallkZFJxXC9VSHEiXSwiYWxnIjoiUFMyNTYifQ.eyJpc3N1ZXIiOiAid3d3LndpYm1vLmNvbSIsImlzc3VlZFRvIjogIlBheSBVIiwiZGF0ZU9mSXNzdWUiOiAiMjAxOS0wNy0wOVQxMDoyMjoyMCswMDowMCIsImV4cGlyeURhdGUiOiAiMjAyMS0wOS0wN1QwMDowMDowMCswMDowMCJ9.tl9_8gktZR1o4TPAIM5MKtMIr11wJneLHL19e2gaoZ409pVaW9K0GfAgW9NLRRmZcDq29tQ3ZgSG4s1qAOCIfWfOw5kqO9Co2YCOx5o3nfetgcpGuj7IqS7UpE9ivfroEoTvxIRCfzuwkuAjQssgy8DW7e9AcSxEIqHCZCrQbFYhme-DKvUfGMQxFTTkam3zoOWweOWvHWTSVbdykEhCV9Hp8YVWik7AHmstU3vT11dG7jy1WNJE-nNdJThwVk5P-QgfIZAiLPkEZh3BbCgJjEarcr_yHKA6exJ4zElfLbUSJEu1lY4iYsq27pi-bhnpmDVqQvDgccG-b_Xb-fIZ8A")
        // Each a() call pairs a fixed string with a scheme id, and these ids must stay in step
        // with the ones collectDeviceData passes to sdk.b.
        builder.a("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAst+HGfPPsX3p6HHEQ9YzourlQj16Nscmm13Cp7cZe4dZB2oWnJqZ7oh/pEoEoOAxBw1x4NFgXKTKdHAeu3VBNVw8SwMTdIC+X16VV+3VIyPbUvJXFp3QoR8WUwPB3F1Lb9SMFNS95boYDZKIOdPW0cP1dRi7pFugsBUZDCP/H3nFfBFHMCBoga+P3AHGj5y8RVpv0hS9jaIsYjX+i58B61OGCB7D0AiADNZJuFzw2+xpNkt6NJJF66FPO8qIh8xR2xGVDf7TtCbss/CugLRgSqKab9YRB8/TBTcy5bxj6O8HD6aL2zGLcMY9dCobXxCodLEtMjJdVL8N+iZrsI2gtwIDAQAB.RSA",
            "v0001")
        builder.a("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxhfEFuMQfwKcHwSm1rbHmT82eKSCmgpf+8QZwuIBCofl62Y5XDli5eOQeo5+iToJKKgEroMLrIjvvXDSp5MHu0mDmTChD4hiy9s4cAkJokBObgU9HorCOsjSwqNuFovO3jXMp4lgeCTFsF5iAJTZBPN0Nyg2mVZ4kjyAc/4V5oaKEmCgA+Kbi0UNum9n2wN/UYpNiZktk+lr0XrCoOs7KKxGQ2upI7Lr3pO0unIput0IcGQCcehQM4UYvd31x5u8harrun7c6H3jmpPoqEy3DqojvxR05B7zlkqUdbYGu579pCMRijXMyyRfrWEip44pEzJLz1kNCUcvPV8G3ltP3QIDAQAB.RSA",
            "m0001")
        builder.o(SdkConstants.PAY_U)
        // Environment, timeout, merchant name and merchant id are copied straight from config
        // without further checks here.
        builder.k(config.environment)
        builder.l(config.timeout)
        builder.m(config.merchantName, config.merchantId)
        return builder
    }
}
