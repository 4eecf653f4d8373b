package com.drabedor.android.twofa.model;

import java.io.Serializable;

/**
 * The customer of a payment as the merchant app gives it (sent as the init's customer_info).
 */
public class AccountInfo implements Serializable {
    public String firstName;
    public String lastName;
    public String email;
    public String phone;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /** Forgets the customer's details once they are sent. */
    public void clear() {
        firstName = null;
        lastName = null;
        email = null;
        phone = null;
    }
}
