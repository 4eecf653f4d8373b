package branotia;

import java.io.Serializable;

/**
 * The bank of a payment as the init answer's bank_info describes it (name, code, consent string
 * and auth API versions) and the net-banking account it uses.
 */
public class BankDetails implements Serializable {
    public String bankId;
    public String accountRef;
    public String accountAlias;
    public String accountId;
    public String bankName;
    public int bankCode;
    public int consentStringVersion;
    public int authApiVersion;

    public String getBankId() {
        return bankId;
    }

    public void setBankId(String bankId) {
        this.bankId = bankId;
    }

    public String getAccountRef() {
        return accountRef;
    }

    public void setAccountRef(String accountRef) {
        this.accountRef = accountRef;
    }

    public String getAccountAlias() {
        return accountAlias;
    }

    public void setAccountAlias(String accountAlias) {
        this.accountAlias = accountAlias;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public int getBankCode() {
        return bankCode;
    }

    public void setBankCode(int bankCode) {
        this.bankCode = bankCode;
    }

    public int getConsentStringVersion() {
        return consentStringVersion;
    }

    public void setConsentStringVersion(int consentStringVersion) {
        this.consentStringVersion = consentStringVersion;
    }

    public int getAuthApiVersion() {
        return authApiVersion;
    }

    public void setAuthApiVersion(int authApiVersion) {
        this.authApiVersion = authApiVersion;
    }
}
