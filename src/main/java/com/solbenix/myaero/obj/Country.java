/*
 * Holds one country's record: nine strings set by the constructor, with getters only for the
 * gateway code and the name.
 */
package com.solbenix.myaero.obj;

public class Country {

    /**
     * Every value, the exchange rate included, is kept as the string it was given; the fields are
     * package-private.
     */
    String CurrencyName, CurrencySymbol, GatewayCode, LanguageID, LanguageName, Name, TimeZone, USDExchangeRate, UseLocalCurrency;

    public Country(String currencyName, String currencySymbol, String gatewayCode, String languageID,
                   String languageName, String name, String timeZone, String usdExchangeRate,
                   String useLocalCurrency) {
        this.CurrencyName = currencyName;
        this.CurrencySymbol = currencySymbol;
        this.GatewayCode = gatewayCode;
        this.LanguageID = languageID;
        this.LanguageName = languageName;
        this.Name = name;
        this.TimeZone = timeZone;
        this.USDExchangeRate = usdExchangeRate;
        this.UseLocalCurrency = useLocalCurrency;
    }

    public String getGatewayCode() {
        return GatewayCode;
    }

    public String getName() {
        return Name;
    }
}
