/*
 * Holds the state of one checkout as a serializable set of public fields with matching accessors,
 * filled in step by step as a payment flow proceeds. The constructors fix the client id, entity
 * token and merchant customer id, and they also set customerPhone and merchantId. Every other
 * field starts as null, false, zero or one of the defaults below until a setter or a direct
 * assignment changes it. The setters for device, account, card and bank details copy selected
 * fields into fresh objects rather than keeping the caller's instance. Because every field is
 * public, code that assigns one of those fields directly skips that copying.
 */
package branotia;

import java.io.Serializable;

/**
 * Implementing Serializable lets a whole session be written out, but Java serialization then also
 * requires every nested object stored in a non-transient field, such as the DeviceInfo,
 * AccountInfo, CardInfo and BankDetails instances, to be serializable for that to succeed.
 */
public class CheckoutSession implements Serializable {

    /**
     * Set only by the constructors: it is 1 when the four-argument constructor is used and 2 when
     * the device-info constructor is used, even if the DeviceInfo passed there is null.
     */
    public final int mode;
    public final String clientId;
    public final String merchantCustomerId;
    public final String entityToken;
    public BankCode bankCode;
    public int messageCode;

    /**
     * Read from AppConfig.defaultCurrency each time a session is constructed, so a later
     * reassignment of that default affects only sessions created afterwards.
     */
    public CurrencyCode currency = AppConfig.defaultCurrency;

    /**
     * Starts equal to clientId because both constructors copy it. Unlike clientId, it can be
     * replaced through setMerchantId.
     */
    public String merchantId;

    public String customerPhone;

    public String sessionId;
    public String accountAlias;
    public String merchantAppId;

    public com.drabedor.android.twofa.model.DeviceInfo deviceInfo;
    public com.drabedor.android.twofa.model.AccountInfo accountInfo;
    public com.drabedor.android.twofa.model.CardInfo cardInfo;

    public String accountRef;
    public String cardId;

    public String checkoutId;
    public String transactionId;
    public String flowType;

    public PaymentMode paymentMode;

    public boolean messageMode = false;
    public String bankPhoneHash;
    public BankDetails bankDetails;
    /**
     * Defaults to 2, and transactionTimeout defaults to 0 until they are set. Nothing in this
     * class applies the exponent to amount, which is stored as a plain int.
     */
    public int currencyExponent = 2;
    public int transactionTimeout = 0;
    public int amount;
    public boolean accountEncrypted;
    public com.drabedor.android.twofa.enums.AuthMethod cardNetwork;

    public String disabledMerchants;
    public String netBankingAccountId;
    public String reference;


    public String merchantName;
    public ActionType actionType;
    public boolean biometric = false;


    public String bankPhoneHashAlg;

    public String nonce;
    public String resultCallback;
    public String bankTransactionId;
    public String paymentData;



    /**
     * Mode-1 constructor. It leaves deviceInfo null and gives merchantId the same value as
     * clientId.
     */
    public CheckoutSession(String clientId, String entityToken, String merchantCustomerId, String customerPhone) {
        this.clientId = clientId;
        this.entityToken = entityToken;
        this.merchantCustomerId = merchantCustomerId;
        this.customerPhone = customerPhone;
        merchantId = clientId;
        this.mode = 1;
    }

    /**
     * Mode-2 constructor. The device info goes through setDeviceInfo, so the session keeps its own
     * copy, or null when the argument is null.
     */
    public CheckoutSession(String clientId, String entityToken, String merchantCustomerId, String customerPhone, com.drabedor.android.twofa.model.DeviceInfo deviceInfo) {
        this.clientId = clientId;
        this.entityToken = entityToken;
        this.merchantCustomerId = merchantCustomerId;
        this.customerPhone = customerPhone;
        merchantId = clientId;
        this.mode = 2;
        this.setDeviceInfo(deviceInfo);
    }

    /**
     * Clears the field first. For a non-null argument it then builds a new DeviceInfo from only
     * the id, name and transaction id. Any other state on the argument is not carried over, and a
     * null argument leaves deviceInfo null.
     */
    public void setDeviceInfo(com.drabedor.android.twofa.model.DeviceInfo deviceInfo) {
        this.deviceInfo = null;
        if (deviceInfo != null) {
            this.deviceInfo = new com.drabedor.android.twofa.model.DeviceInfo(deviceInfo.getId(), deviceInfo.getName(), deviceInfo.getTransactionId());

        }
    }
    /**
     * Follows the same null-or-copy pattern as setDeviceInfo. First name, last name, email and
     * phone are copied into a fresh AccountInfo, and a null argument leaves accountInfo null.
     */
    public void setAccountInfo(com.drabedor.android.twofa.model.AccountInfo drabedorAccountInfo) {
        this.accountInfo = null;
        if (drabedorAccountInfo != null) {
            this.accountInfo = new com.drabedor.android.twofa.model.AccountInfo();
            accountInfo.setFirstName(drabedorAccountInfo.getFirstName());
            accountInfo.setLastName(drabedorAccountInfo.getLastName());
            accountInfo.setEmail(drabedorAccountInfo.getEmail());
            accountInfo.setPhone(drabedorAccountInfo.getPhone());
        }
    }

    /**
     * Copies only the order id, billing category and custom data into a fresh CardInfo. Passing
     * null leaves cardInfo null.
     */
    public void setCardInfo(com.drabedor.android.twofa.model.CardInfo drabedorCardInfo) {
        this.cardInfo = null;
        if (drabedorCardInfo != null) {
            this.cardInfo = new com.drabedor.android.twofa.model.CardInfo();
            cardInfo.setOrderId(drabedorCardInfo.getOrderId());
            cardInfo.setBillingCategory(drabedorCardInfo.getBillingCategory());
            cardInfo.setCustomData(drabedorCardInfo.getCustomData());
        }
    }

    /**
     * Factory for a mode-1 session; it does the same as calling the four-argument constructor.
     */
    public static CheckoutSession create(String clientId, String entityToken, String merchantCustomerId, String customerPhone) {
        return new CheckoutSession(clientId, entityToken, merchantCustomerId, customerPhone);
    }

    /**
     * Factory for a mode-2 session. The device info is copied into a new object rather than stored
     * as given.
     */
    public static CheckoutSession createWithDeviceInfo(String clientId, String entityToken, String merchantCustomerId, String customerPhone, com.drabedor.android.twofa.model.DeviceInfo deviceInfo) {
        return new CheckoutSession(clientId, entityToken, merchantCustomerId, customerPhone, deviceInfo);
    }

    public CurrencyCode getCurrency() {
        return currency;
    }

    /**
     * Replaces the default taken at construction. A null value is accepted and stored as it is.
     */
    public void setCurrency(CurrencyCode currency) {
        this.currency = currency;
    }

    public void setBiometric(boolean biometric) {
        this.biometric = biometric;
    }

    public boolean isBiometric() {
        return biometric;
    }

    public ActionType getActionType() {
        return actionType;
    }

    public void setActionType(ActionType actionType) {
        this.actionType = actionType;
    }

    public int getMessageCode() {
        return messageCode;
    }

    public void setMessageCode(int messageCode) {
        this.messageCode = messageCode;
    }

    public String getBankPhoneHash() {
        return bankPhoneHash;
    }

    public void setBankPhoneHash(String bankPhoneHash) {
        this.bankPhoneHash = bankPhoneHash;
    }

    public boolean isMessageMode() {
        return messageMode;
    }

    public void setMessageMode(boolean messageMode) {
        this.messageMode = messageMode;
    }

    public BankDetails getBankDetails() {
        return bankDetails;
    }

    public int getCurrencyExponent() {
        return currencyExponent;
    }

    public int getTransactionTimeout() {
        return transactionTimeout;
    }

    public void setTransactionTimeout(int transactionTimeout) {
        this.transactionTimeout = transactionTimeout;
    }

    public void setBankPhoneHashAlg(String bankPhoneHashAlg) {
        this.bankPhoneHashAlg = bankPhoneHashAlg;
    }

    public String getBankPhoneHashAlg() {
        return bankPhoneHashAlg;
    }

    public boolean isAccountEncrypted() {
        return accountEncrypted;
    }

    public void setAccountEncrypted(boolean accountEncrypted) {
        this.accountEncrypted = accountEncrypted;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public String getBankTransactionId() {
        return bankTransactionId;
    }

    public void setBankTransactionId(String bankTransactionId) {
        this.bankTransactionId = bankTransactionId;
    }

    public String getPaymentData() {
        return paymentData;
    }

    public void setPaymentData(String paymentData) {
        this.paymentData = paymentData;
    }

    public String getResultCallback() {
        return resultCallback;
    }

    public void setResultCallback(String resultCallback) {
        this.resultCallback = resultCallback;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public BankCode getBankCode() {
        return bankCode;
    }

    public void setBankCode(BankCode bankCode) {
        this.bankCode = bankCode;
    }

    public String getCheckoutId() {
        return checkoutId;
    }

    public void setCheckoutId(String checkoutId) {
        this.checkoutId = checkoutId;
    }

    public String getDisabledMerchants() {
        return disabledMerchants;
    }

    public void setDisabledMerchants(String disabledMerchants) {
        this.disabledMerchants = disabledMerchants;
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setNetBankingAccountId(String netBankingAccountId) {
        this.netBankingAccountId = netBankingAccountId;
    }

    public com.drabedor.android.twofa.enums.AuthMethod getCardNetwork() {
        return cardNetwork;
    }

    public void setCardNetwork(com.drabedor.android.twofa.enums.AuthMethod cardNetwork) {
        this.cardNetwork = cardNetwork;
    }

    public String getAccountRef() {
        return accountRef;
    }

    public void setAccountRef(String accountRef) {
        this.accountRef = accountRef;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getMerchantAppId() {
        return merchantAppId;
    }

    public void setMerchantAppId(String merchantAppId) {
        this.merchantAppId = merchantAppId;
    }

    public PaymentMode getPaymentMode() {
        return paymentMode;
    }

    public void setPaymentMode(PaymentMode paymentMode) {
        this.paymentMode = paymentMode;
    }

    public String getFlowType() {
        return flowType;
    }

    public void setFlowType(String flowType) {
        this.flowType = flowType;
    }

    public String getAccountAlias() {
        return accountAlias;
    }

    public void setAccountAlias(String accountAlias) {
        this.accountAlias = accountAlias;
    }

    public String getNonce() {
        return nonce;
    }
    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getClientId() {
        return clientId;
    }

    public String getEntityToken() {
        return entityToken;
    }

    public String getMerchantCustomerId() {
        return merchantCustomerId;
    }

    public String getCustomerPhone() {
        return customerPhone;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public com.drabedor.android.twofa.model.DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public com.drabedor.android.twofa.model.AccountInfo getAccountInfo() {
        return accountInfo;
    }

    public com.drabedor.android.twofa.model.CardInfo getCardInfo() {
        return cardInfo;
    }

    public String getNetBankingAccountId() {
        return netBankingAccountId;
    }

    /**
     * Returns 1 or 2 depending on which constructor built the session. There is no setter because
     * the field is final.
     */
    public int getMode() {
        return mode;
    }

    public void setCurrencyExponent(int currencyExponent) {
        this.currencyExponent = currencyExponent;
    }

    /**
     * Unlike the other copying setters, this always creates a new BankDetails. After
     * setBankDetails(null) the session holds an empty BankDetails rather than null, so
     * getBankDetails is non-null after any call here. For a non-null argument, eight fields are
     * copied: bank id, account ref, alias, account id, bank name, bank code, consent string
     * version and auth API version. The copied ref and alias live inside bankDetails and are
     * separate from this session's own accountRef and accountAlias fields, which this method does
     * not touch.
     */
    public void setBankDetails(BankDetails bankDetails) {
        this.bankDetails = new BankDetails();
        if (bankDetails != null) {
            this.bankDetails.setBankId(bankDetails.getBankId());
            this.bankDetails.setAccountRef(bankDetails.getAccountRef());
            this.bankDetails.setAccountAlias(bankDetails.getAccountAlias());
            this.bankDetails.setAccountId(bankDetails.getAccountId());
            this.bankDetails.setBankName(bankDetails.getBankName());
            this.bankDetails.setBankCode(bankDetails.getBankCode());
            this.bankDetails.setConsentStringVersion(bankDetails.getConsentStringVersion());
            this.bankDetails.setAuthApiVersion(bankDetails.getAuthApiVersion());
        }
    }

    // the selected net-banking account, cleared when the account is removed
    public String bankAccount, accountDetails, accountName, accountNumber, maskedAccountNumber, bankName, accountType, branchCode;
    /**
     * Set through setAccountCount. Like the string fields above it, it has no getter in this
     * class, so readers use the public field directly.
     */
    public int accountCount;

    /**
     * These one-line setters for the selected-account fields only assign the value, with no
     * copying, trimming or validation.
     */
    public void setBankAccount(String bankAccount) { this.bankAccount = bankAccount; }

    public void setAccountDetails(String accountDetails) { this.accountDetails = accountDetails; }

    public void setAccountCount(int accountCount) { this.accountCount = accountCount; }

    public void setAccountName(String accountName) { this.accountName = accountName; }

    public void setAccountNumber(String accountNumber) { this.accountNumber = accountNumber; }

    public void setMaskedAccountNumber(String maskedAccountNumber) { this.maskedAccountNumber = maskedAccountNumber; }

    public void setBankName(String bankName) { this.bankName = bankName; }

    public void setAccountType(String accountType) { this.accountType = accountType; }

    public void setBranchCode(String branchCode) { this.branchCode = branchCode; }


}
