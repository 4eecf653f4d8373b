package branotia;

import java.util.Objects;

/**
 * A net-banking account the customer has used, stored per bank in "branotia_netbanking_details".
 */
public class NetBankingEntry {
    public String id;
    public BankCode bankCode;
    public String value;
    public String accountAlias;
    public String reference;
    public boolean encrypted;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public BankCode getBankCode() {
        return bankCode;
    }

    public void setBankCode(BankCode bankCode) {
        this.bankCode = bankCode;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getAccountAlias() {
        return accountAlias;
    }

    public void setAccountAlias(String accountAlias) {
        this.accountAlias = accountAlias;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    // the same account of the same bank, whatever id it was given
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NetBankingEntry)) return false;
        NetBankingEntry other = (NetBankingEntry) o;
        return bankCode == other.bankCode && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(bankCode, value);
    }
}
