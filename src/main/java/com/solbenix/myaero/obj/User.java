/*
 * Carries the account data returned by the authentication call, plus lists of error messages and
 * codes when that call fails. Fields are public. The long constructor sets every account field at
 * once. For a failed login, the short constructor sets only IsValid, and the errors are attached
 * afterwards through the setters.
 */
package com.solbenix.myaero.obj;

import java.util.ArrayList;

public class User {
    /**
     * Boxed Boolean, so it can be null as well as true or false.
     */
    public Boolean IsValid;
    public String PersonID;
    public Boolean IsFirstLogin;
    public Boolean IsOwner;
    public String Language;
    public String CurrencySymbol;
    public String CurrencyISO;
    public String CountryCultureInfo;
    public String AccountStatus;
    public String AccountStatusCode;
    public String FullName;
    public String AccountEmail;
    public String UserEmail;
    public String AccountAddressLine1;
    public String AccountAddressLine2;
    public String DeliveryInstructions;
    public String Packages_AddressLine1;
    public String Packages_AddressLine2;
    public String Packages_City;
    public String Packages_State;
    public String Packages_ZipCode;
    public String Packages_Phone;
    public String Mail_Line1;
    public String Mail_Line2;
    public String Mail_Line3;
    public String Token;
    /**
     * Both error lists stay null unless set through their setters; validateCredentials fills them
     * only when the response reports errors.
     */
    public ArrayList<String> errors;
    public ArrayList<String> errorCodes;

    /**
     * Leaves every other field null, so reading account fields of such a user yields null.
     */
    public User(Boolean isValid) {
        this.IsValid = isValid;

    }

    /**
     * Arguments are positional and mostly Strings, so swapping two of them still compiles;
     * validateCredentials passes them in exactly this order.
     */
    public User(Boolean isValid, String personID, Boolean isFirstLogin, Boolean isOwner, String language,
                String currencySymbol, String currencyISO, String countryCultureInfo,
                String accountStatus, String accountStatusCode, String fullName,
                String accountEmail, String userEmail, String accountAddressLine1,
                String accountAddressLine2, String deliveryInstructions,
                String packages_AddressLine1, String packages_AddressLine2,
                String packages_City, String packages_State, String packages_ZipCode,
                String packages_Phone, String mail_Line1, String mail_Line2,
                String mail_Line3, String token) {
        this.IsValid = isValid;
        this.PersonID = personID;
        this.IsFirstLogin = isFirstLogin;
        this.IsOwner = isOwner;
        this.Language = language;
        this.CurrencySymbol = currencySymbol;
        this.CurrencyISO = currencyISO;
        this.CountryCultureInfo = countryCultureInfo;
        this.AccountStatus = accountStatus;
        this.AccountStatusCode = accountStatusCode;
        this.FullName = fullName;
        this.AccountEmail = accountEmail;
        this.UserEmail = userEmail;
        this.AccountAddressLine1 = accountAddressLine1;
        this.AccountAddressLine2 = accountAddressLine2;
        this.DeliveryInstructions = deliveryInstructions;
        this.Packages_AddressLine1 = packages_AddressLine1;
        this.Packages_AddressLine2 = packages_AddressLine2;
        this.Packages_City = packages_City;
        this.Packages_State = packages_State;
        this.Packages_ZipCode = packages_ZipCode;
        this.Packages_Phone = packages_Phone;
        this.Mail_Line1 = mail_Line1;
        this.Mail_Line2 = mail_Line2;
        this.Mail_Line3 = mail_Line3;
        this.Token = token;
    }

    /**
     * Returns the stored list itself, so changes the caller makes to it show up here.
     */
    public ArrayList<String> getErrors() {
        return errors;
    }

    public void setErrors(ArrayList<String> errors) {
        this.errors = errors;
    }

    public ArrayList<String> getErrorCodes() {
        return errorCodes;
    }

    public void setErrorCodes(ArrayList<String> errorCodes) {
        this.errorCodes = errorCodes;
    }

}
