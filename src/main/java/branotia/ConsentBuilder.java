package branotia;

import android.app.Activity;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;

import branotia.core.data.CryptoException;

public class ConsentBuilder {
    public static final String TAG = ConsentBuilder.class.getSimpleName() + "-Drabedor";

    public static boolean consentSubmitted = false;

    public static ValueHolder buildConsent(Activity activity, EncryptedPrefs prefs, String customerId,
                                           String sessionId, String merchantCustomerId, String token,
                                           String merchantName,
                                           CheckoutSession session, String privateKeyStr,
                                           Signature signature, String authToken, String authType,
                                           String transactionRef, String pinUid) {
        if (session != null) {
            DrabedorApiClient apiClient = DrabedorApiClient.getInstance();
            String timestamp = DrabedorHelper.getTimestamp();

            BankDetails bankDetails = session.getBankDetails();
            int version = bankDetails.getApiVersion();
            int consentVersion = bankDetails.getConsentVersion();

            String customParameters = null;
            if (session.getCardInfo() != null) {
                customParameters = session.getCardInfo().getCardNumber();
            }
            String accountParameters = session.getOrderId();

            org.json.c consent = new org.json.c();
            try {
                String consentString;
                switch (session.getListener()) {
                    case CREDIT:
                        if (consentVersion >= 2) {
                            consentString = String.format(AppConfig.defaultLocale,
                                    "I with customer id %s, who has verified phone number %s, agree using %s to pay the merchant "
                                            + "%s the amount of %."
                                            + session.getAttempts()
                                            + "f "
                                            + session.getTheme()
                                            + " for order id %s using credit card id %s of bank %s for bank transaction id %s with "
                                            + "bank custom "
                                            + "data %s. Dated - %s", merchantCustomerId, session.getAccessCode(),
                                    (authType.equalsIgnoreCase("f") ? "Fingerprint" : "PIN"), merchantName,
                                    (session.getState() / Math.pow(10, session.getAttempts())), customParameters,
                                    session.getCustomerId(), bankDetails.getBankName(), session.getBankTransactionId(),
                                    session.getCheckoutId(), timestamp);
                        } else {
                            consentString = String.format(AppConfig.defaultLocale,
                                    "I agree to pay the merchant %s the amount of %."
                                            + session.getAttempts()
                                            + "f "
                                            + session.getTheme()
                                            + " for order id %s using credit card id %s. Dated - %s",
                                    merchantName, (session.getState() / Math.pow(10, session.getAttempts())),
                                    customParameters, session.getCustomerId(), timestamp);
                        }
                        break;
                    case NET_BANKING:
                        if (consentVersion >= 2) {
                            consentString = String.format(AppConfig.defaultLocale,
                                    "I with customer id %s, who has verified phone number %s, agree using %s to pay the merchant %s the amount of %."
                                            + session.getAttempts()
                                            + "f "
                                            + session.getTheme()
                                            + " for order id %s using net banking account ref %s of bank %s for bank transaction id %s with bank custom "
                                            + "data %s. Dated - %s", merchantCustomerId, session.getAccessCode(),
                                    (authType.equalsIgnoreCase("f") ? "Fingerprint" : "PIN"), merchantName,
                                    (session.getState() / Math.pow(10, session.getAttempts())), customParameters,
                                    session.getToken(), bankDetails.getBankName(), session.getBankTransactionId(),
                                    session.getCheckoutId(), timestamp);
                        } else {
                            consentString = String.format(AppConfig.defaultLocale,
                                    "I agree to pay the merchant %s the amount of %."
                                            + session.getAttempts()
                                            + "f "
                                            + session.getTheme()
                                            + " for order id %s using net banking account id %s. Dated - %s",
                                    merchantName, (session.getState() / Math.pow(10, session.getAttempts())),
                                    customParameters, accountParameters, timestamp);
                        }
                        break;
                    default:
                        if (consentVersion >= 2) {
                            consentString = String.format(AppConfig.defaultLocale,
                                    "I with customer id %s, who has verified phone number %s, agree using %s to pay the merchant %s "
                                            + "the amount"
                                            + " of %."
                                            + session.getAttempts()
                                            + "f "
                                            + session.getTheme()
                                            + " for order id %s using debit card id %s of bank %s for bank transaction id %s "
                                            + "with bank custom data"
                                            + " %s. Dated - %s", merchantCustomerId, session.getAccessCode(),
                                    (authType.equalsIgnoreCase("f") ? "Fingerprint" : "PIN"), merchantName,
                                    (session.getState() / Math.pow(10, session.getAttempts())), customParameters,
                                    session.getCustomerId(), bankDetails.getBankName(), session.getBankTransactionId(),
                                    session.getCheckoutId(), timestamp);
                        } else {
                            consentString = String.format(AppConfig.defaultLocale,
                                    "I agree to pay the merchant %s the amount of %."
                                            + session.getAttempts()
                                            + "f "
                                            + session.getTheme()
                                            + " for order id %s using debit card id %s. Dated - %s",
                                    merchantName, (session.getState() / Math.pow(10, session.getAttempts())),
                                    customParameters, session.getCustomerId(), timestamp);
                        }
                        break;
                }

                boolean exponentRequired = DrabedorHelper.isBlank(prefs.getString("branotia_public_key", ""));
                byte[] signatureBytes;
                if (DrabedorHelper.isBlank(privateKeyStr)) {
                    // sign with biometrics crypto
                    signatureBytes = CryptoUtil.signWithSignature(consentString, signature);
                } else {
                    // sign with private key
                    byte[] privateKeyBytes = ConvUtil.fromBase64(privateKeyStr);
                    PrivateKey privateKey = CryptoUtil.decodePrivateKey(privateKeyBytes);

                    // erase the key data from memory
                    Arrays.fill(privateKeyBytes, (byte) 0);

                    signatureBytes = CryptoUtil.signWithPrivateKey(consentString, privateKey);
                }

                // add payment details
                consent.B("mk_sdk_version", "3.0.0");
                PayloadBuilder.fillCommonFields(consent, activity, session, sessionId, token, transactionRef, null,
                        FingerprintKeyStore.getAllStatuses(activity, prefs));
                consent.C("has_iframe", session.isEnabled());
                consent.B("merchant_name", merchantName);
                consent.B("bank_name", bankDetails.getBankName());
                consent.B("merchant_order_id", customParameters);
                consent.z("payment_amount", session.getState());
                consent.B("payment_time_stamp", timestamp);
                consent.B("payment_consent", consentString);
                consent.B("customer_signature", ConvUtil.toBase64(signatureBytes));
                consent.B("bank_custom_info", session.getCheckoutId());
                consent.B("authentication_type", authType);
                consent.B("pin_uid", pinUid);
                consent.C("exponent_required", exponentRequired);
                consent.z("bank_txn_timeout", session.getMaxAttempts());
                consent.z("currency_code", session.getTheme().getCode());
                consent.z("currency_exponent", session.getAttempts());
                consent.z("auth_api_version", version);
                consent.z("consent_string_version", consentVersion);
                consent.B("netbanking_account_ref", session.getToken());

                if (prefs.getBoolean("branotia_new_biometric_signature", false)) {
                    org.json.c biometricKeys = new org.json.c();
                    biometricKeys.B("biometric_public_key",
                            ConvUtil.toBase64(FingerprintKeyStore.getPublicKey2("mk_biometric_key").getEncoded()));
                    consent.B("biometric_keys", biometricKeys);
                    prefs.remove("branotia_new_biometric_signature");

                    // add biometric keys migration info if available
                    if (prefs.contains("branotia_biometric_keys_migration")) {
                        consent.C("biometric_keys_migration",
                                prefs.getBoolean("branotia_biometric_keys_migration", false));
                        prefs.remove("branotia_biometric_keys_migration");
                    }
                }

                // send the stored server fragment of the private key once, then drop it
                String fragKey = prefs.getString("private_key_server_fragment", "");
                if (fragKey != null && fragKey.length() > 0) {
                    consent.B("private_key_server_fragment", fragKey);
                    prefs.remove("private_key_server_fragment");
                    consent.B("net_banking_acct_id", accountParameters);
                }

                if ((PaymentMode2.NET_BANKING == session.getListener()) && (!"login".equals(session.getFlowType()))) {
                    consent.B("netbanking_onboarding_timestamp", DrabedorHelper.getTimestamp());
                    consent.B("net_banking_acct_id", accountParameters);
                }

                // wipe signature bytes from memory
                Arrays.fill(signatureBytes, (byte) 0);

                consentSubmitted = true;

                return apiClient.auth(customerId, consent, merchantCustomerId, authToken);
            } catch (CryptoException e) {
                return new ValueHolder(1, 23);
            } catch (Exception ex) {
                DrabedorHelper.logException(TAG, ex);
                return new ValueHolder(1, 22);
            }
        }

        return null;
    }
}
