/*
 * Builds the payment consent text a customer signs, signs it, and sends it with the payment
 * details through the API client's auth call. The session's payment mode and the bank's consent
 * string version pick one of six wordings. The text is signed either with a caller-supplied
 * Signature or with a Base64 private key. The payload also takes one-shot values stored in the
 * encrypted preferences, such as a new biometric public key and a stored key fragment, and each is
 * removed once it has been added.
 */
package branotia;

import android.app.Activity;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;

import branotia.core.data.CryptoException;

public class ConsentBuilder {
    public static final String TAG = ConsentBuilder.class.getSimpleName() + "-Drabedor";

    /**
     * Static flag shared across calls. It becomes true the first time a consent gets as far as the
     * auth request, and nothing here resets it.
     */
    public static boolean consentSubmitted = false;

    /**
     * Returns null when session is null. Otherwise it returns the auth call's result, or an error
     * holder with kind 1 if signing or payload building throws. A blank privateKeyStr means the
     * signature argument must already be initialised for signing, and authType must be non-null
     * because every long wording calls equalsIgnoreCase on it.
     */
    public static ValueHolder buildConsent(Activity activity, EncryptedPrefs prefs, String customerId,
                                           String sessionId, String merchantCustomerId, String token,
                                           String merchantName,
                                           CheckoutSession session, String privateKeyStr,
                                           Signature signature, String authToken, String authType,
                                           String transactionRef, String pinUid) {
        if (session != null) {
            DrabedorApiClient apiClient = DrabedorApiClient.getInstance();
            // One timestamp is shared by the consent text's "Dated" field and payment_time_stamp,
            // so the signed text and the payload show the same time.
            String timestamp = DrabedorHelper.getTimestamp();

            BankDetails bankDetails = session.getBankDetails();
            // Both versions are sent in the payload. Only consentVersion changes the wording: 2 or
            // higher picks the long form.
            int version = bankDetails.getAuthApiVersion();
            int consentVersion = bankDetails.getConsentStringVersion();

            // Stays null when the session has no card info. In that case String.format prints
            // "null" as the order id, and merchant_order_id is put with a null value.
            String customParameters = null;
            if (session.getCardInfo() != null) {
                customParameters = session.getCardInfo().getOrderId();
            }
            // Used in the short net banking text and, in some cases, as net_banking_acct_id. The
            // long net banking text uses the session's account ref instead.
            String accountParameters = session.getNetBankingAccountId();

            org.json.JSONObject consent = new org.json.JSONObject();
            try {
                String consentString;
                // CREDIT and NET_BANKING have their own wording. Every other payment mode falls to
                // the default branch, which is worded as a debit card payment.
                switch (session.getPaymentMode()) {
                    case CREDIT:
                        if (consentVersion >= 2) {
                            // The amount's precision is built into the format string. With
                            // exponent 2 the spec becomes "%.2f", followed by a space and the
                            // currency's string form, and amount 12345 is divided by 10^2 and
                            // printed as 123.45. The long form adds the customer id, phone,
                            // "Fingerprint" for authType "f" in any case and "PIN" otherwise, bank
                            // name, bank transaction id, and the checkout id as bank custom data.
                            consentString = String.format(AppConfig.defaultLocale,
                                    "I with customer id %s, who has verified phone number %s, agree using %s to pay the merchant "
                                            + "%s the amount of %."
                                            + session.getCurrencyExponent()
                                            + "f "
                                            + session.getCurrency()
                                            + " for order id %s using credit card id %s of bank %s for bank transaction id %s with "
                                            + "bank custom "
                                            + "data %s. Dated - %s", merchantCustomerId, session.getCustomerPhone(),
                                    (authType.equalsIgnoreCase("f") ? "Fingerprint" : "PIN"), merchantName,
                                    (session.getAmount() / Math.pow(10, session.getCurrencyExponent())), customParameters,
                                    session.getCardId(), bankDetails.getBankName(), session.getBankTransactionId(),
                                    session.getCheckoutId(), timestamp);
                        } else {
                            // Short credit wording: merchant, amount, order id, card id and date
                            // only.
                            consentString = String.format(AppConfig.defaultLocale,
                                    "I agree to pay the merchant %s the amount of %."
                                            + session.getCurrencyExponent()
                                            + "f "
                                            + session.getCurrency()
                                            + " for order id %s using credit card id %s. Dated - %s",
                                    merchantName, (session.getAmount() / Math.pow(10, session.getCurrencyExponent())),
                                    customParameters, session.getCardId(), timestamp);
                        }
                        break;
                    case NET_BANKING:
                        if (consentVersion >= 2) {
                            // Long net banking wording names the account by
                            // session.getAccountRef() rather than by the net banking account id.
                            consentString = String.format(AppConfig.defaultLocale,
                                    "I with customer id %s, who has verified phone number %s, agree using %s to pay the merchant %s the amount of %."
                                            + session.getCurrencyExponent()
                                            + "f "
                                            + session.getCurrency()
                                            + " for order id %s using net banking account ref %s of bank %s for bank transaction id %s with bank custom "
                                            + "data %s. Dated - %s", merchantCustomerId, session.getCustomerPhone(),
                                    (authType.equalsIgnoreCase("f") ? "Fingerprint" : "PIN"), merchantName,
                                    (session.getAmount() / Math.pow(10, session.getCurrencyExponent())), customParameters,
                                    session.getAccountRef(), bankDetails.getBankName(), session.getBankTransactionId(),
                                    session.getCheckoutId(), timestamp);
                        } else {
                            // Short net banking wording uses accountParameters, the session's net
                            // banking account id, where the card branches use a card id.
                            consentString = String.format(AppConfig.defaultLocale,
                                    "I agree to pay the merchant %s the amount of %."
                                            + session.getCurrencyExponent()
                                            + "f "
                                            + session.getCurrency()
                                            + " for order id %s using net banking account id %s. Dated - %s",
                                    merchantName, (session.getAmount() / Math.pow(10, session.getCurrencyExponent())),
                                    customParameters, accountParameters, timestamp);
                        }
                        break;
                    default:
                        if (consentVersion >= 2) {
                            consentString = String.format(AppConfig.defaultLocale,
                                    "I with customer id %s, who has verified phone number %s, agree using %s to pay the merchant %s "
                                            + "the amount"
                                            + " of %."
                                            + session.getCurrencyExponent()
                                            + "f "
                                            + session.getCurrency()
                                            + " for order id %s using debit card id %s of bank %s for bank transaction id %s "
                                            + "with bank custom data"
                                            + " %s. Dated - %s", merchantCustomerId, session.getCustomerPhone(),
                                    (authType.equalsIgnoreCase("f") ? "Fingerprint" : "PIN"), merchantName,
                                    (session.getAmount() / Math.pow(10, session.getCurrencyExponent())), customParameters,
                                    session.getCardId(), bankDetails.getBankName(), session.getBankTransactionId(),
                                    session.getCheckoutId(), timestamp);
                        } else {
                            consentString = String.format(AppConfig.defaultLocale,
                                    "I agree to pay the merchant %s the amount of %."
                                            + session.getCurrencyExponent()
                                            + "f "
                                            + session.getCurrency()
                                            + " for order id %s using debit card id %s. Dated - %s",
                                    merchantName, (session.getAmount() / Math.pow(10, session.getCurrencyExponent())),
                                    customParameters, session.getCardId(), timestamp);
                        }
                        break;
                }

                // True when no non-blank value is stored under branotia_public_key. It is sent as
                // exponent_required.
                boolean exponentRequired = DrabedorHelper.isBlank(prefs.getString("branotia_public_key", ""));
                byte[] signatureBytes;
                // A blank privateKeyStr selects the supplied Signature object. Otherwise the
                // Base64 key is decoded and loaded, its raw bytes are zeroed once the PrivateKey
                // exists, and the same consent text is signed with it.
                if (DrabedorHelper.isBlank(privateKeyStr)) {
                    // sign with biometrics crypto
                    signatureBytes = CryptoUtil.signWithSignature(consentString, signature);
                } else {
                    // sign with private key
                    byte[] privateKeyBytes = ConvUtil.fromBase64(privateKeyStr);
                    PrivateKey privateKey = CryptoUtil.loadPrivateKey(privateKeyBytes);

                    // erase the key data from memory
                    Arrays.fill(privateKeyBytes, (byte) 0);

                    signatureBytes = CryptoUtil.signWithPrivateKey(consentString, privateKey);
                }

                // add payment details
                consent.put("mk_sdk_version", "3.0.0");
                PayloadBuilder.fillCommonFields(consent, activity, session, sessionId, token, transactionRef, null,
                        FingerprintKeyStore.getAllStatuses(activity, prefs));
                consent.put("has_iframe", session.isMessageMode());
                consent.put("merchant_name", merchantName);
                consent.put("bank_name", bankDetails.getBankName());
                consent.put("merchant_order_id", customParameters);
                consent.put("payment_amount", session.getAmount());
                consent.put("payment_time_stamp", timestamp);
                // The exact text that was signed is sent with its Base64 signature on the next
                // line, so any change to consentString after signing would make the two disagree.
                consent.put("payment_consent", consentString);
                // The signature is Base64-encoded into the payload here, before the raw bytes are
                // zeroed further down.
                consent.put("customer_signature", ConvUtil.toBase64(signatureBytes));
                // The checkout id sent here is the same value the long wordings call bank custom
                // data.
                consent.put("bank_custom_info", session.getCheckoutId());
                consent.put("authentication_type", authType);
                consent.put("pin_uid", pinUid);
                consent.put("exponent_required", exponentRequired);
                consent.put("bank_txn_timeout", session.getTransactionTimeout());
                consent.put("currency_code", session.getCurrency().getCode());
                consent.put("currency_exponent", session.getCurrencyExponent());
                consent.put("auth_api_version", version);
                consent.put("consent_string_version", consentVersion);
                // The account ref is sent for every payment mode, not only for net banking.
                consent.put("netbanking_account_ref", session.getAccountRef());

                // One-shot flag. When it is set, the public key of the biometric key alias is
                // attached and the flag is removed, so only the next consent carries it.
                if (prefs.getBoolean("branotia_new_biometric_signature", false)) {
                    org.json.JSONObject biometricKeys = new org.json.JSONObject();
                    biometricKeys.put("biometric_public_key",
                            ConvUtil.toBase64(FingerprintKeyStore.getPublicKey("mk_biometric_key").getEncoded()));
                    consent.put("biometric_keys", biometricKeys);
                    prefs.remove2("branotia_new_biometric_signature");

                    // add biometric keys migration info if available
                    if (prefs.contains("branotia_biometric_keys_migration")) {
                        consent.put("biometric_keys_migration",
                                prefs.getBoolean("branotia_biometric_keys_migration", false));
                        prefs.remove2("branotia_biometric_keys_migration");
                    }
                }

                // send the stored server fragment of the private key once, then drop it
                String fragKey = prefs.getString("private_key_server_fragment", "");
                // Any non-empty stored fragment is sent once and deleted from prefs. This path
                // also adds the net banking account id, even for card payments.
                if (fragKey != null && fragKey.length() > 0) {
                    consent.put("private_key_server_fragment", fragKey);
                    prefs.remove2("private_key_server_fragment");
                    consent.put("net_banking_acct_id", accountParameters);
                }

                // Net banking outside the "login" flow adds an onboarding timestamp and the
                // account id. The timestamp comes from a fresh call, so it may differ from
                // payment_time_stamp, and net_banking_acct_id may already hold the same value from
                // the fragment step.
                if ((PaymentMode.NET_BANKING == session.getPaymentMode()) && (!"login".equals(session.getFlowType()))) {
                    consent.put("netbanking_onboarding_timestamp", DrabedorHelper.getTimestamp());
                    consent.put("net_banking_acct_id", accountParameters);
                }

                // wipe signature bytes from memory
                Arrays.fill(signatureBytes, (byte) 0);

                // The flag is set before the request, so it stays true even if auth then throws
                // and the error holder with code 22 is returned.
                consentSubmitted = true;

                // The API client's result is returned unchanged to the caller.
                return apiClient.auth(customerId, consent, merchantCustomerId, authToken);
            } catch (CryptoException e) {
                // Crypto failures are not logged and map to kind 1, code 23.
                return new ValueHolder(1, 23);
            } catch (Exception ex) {
                // Every other exception, including JSONException from put, is logged and maps to
                // kind 1, code 22.
                DrabedorHelper.logException(TAG, ex);
                return new ValueHolder(1, 22);
            }
        }

        // Reached only when session is null.
        return null;
    }
}
