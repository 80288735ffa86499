/*
 * Holds one shipment's tracking fields as text and converts them into display strings. Unlike
 * Charge, a missing value here is marked by a single space, which the getters replace with a dash,
 * and the amount getters also treat "0.00" as missing. Money values are parsed, rounded up to two
 * decimals and wrapped in currency text. getCharges combines the USD and local amounts into one
 * line.
 */
package com.solbenix.myaero.obj;

import java.math.RoundingMode;
import java.text.DecimalFormat;

public class Track {

    String Aerotrack, AerotrackURL, CourierNumberURL, Description, Status, CourierName, CourierNumber, Shipper, Consignee, DeclaredValue, CreationDate, LastUpdateDate, AmountUSD, AmountLocal, Weight, StatusCode;

    public Track(String aerotrack, String aerotrackURL, String courierNumberURL, String description,
                 String status, String courierName, String courierNumber, String shipper,
                 String consignee, String declaredValue, String creationDate, String lastUpdateDate,
                 String amountUSD, String amountLocal, String weight, String statusCode) {
        this.Aerotrack = aerotrack;
        this.AerotrackURL = aerotrackURL;
        this.CourierNumberURL = courierNumberURL;
        this.Description = description;
        this.Status = status;
        this.CourierName = courierName;
        this.CourierNumber = courierNumber;
        this.Shipper = shipper;
        this.Consignee = consignee;
        this.DeclaredValue = declaredValue;
        this.CreationDate = creationDate;
        this.LastUpdateDate = lastUpdateDate;
        this.AmountUSD = amountUSD;
        this.AmountLocal = amountLocal;
        this.Weight = weight;
        this.StatusCode = statusCode;
    }

    public String getCreationDate() {
        // Every 'T' is swapped for a space, so a timestamp joined by 'T' reads with a space
        // between date and time; any other 'T' in the text is replaced too.
        return CreationDate.replace("T", " ");
    }

    public String getLastUpdateDate() {
        return LastUpdateDate.replace("T", " ");
    }

    public String getWeight() {
        // Only an exact single space counts as missing; an empty string would yield " kg".
        return (!Weight.equals(" ") ? Weight + " kg" : "-");
    }

    public String getAerotrack() {
        return Aerotrack;
    }

    public String getAerotrackURL() {
        return (!AerotrackURL.equals(" ") ? AerotrackURL : "-");
    }

    public String getCourierNumberURL() {
        return (!CourierNumberURL.equals(" ") ? CourierNumberURL : "-");
    }

    public String getDescription() {
        return (!Description.equals(" ") ? Description : "-");
    }

    public String getStatus() {
        return (!Status.equals(" ") ? Status : "-");
    }

    public String getCourierName() {
        return (!CourierName.equals(" ") ? CourierName : "-");
    }

    public String getCourierNumber() {
        return (!CourierNumber.equals(" ") ? CourierNumber : "-");
    }

    public String getShipper() {
        return (!Shipper.equals(" ") ? Shipper : "-");
    }

    public String getConsignee() {
        return (!Consignee.equals(" ") ? Consignee : "-");
    }

    public String getDeclaredValue() {
        // A present declared value is shown in USD form, e.g. "99.5" becomes "$99.50 USD".
        return (!DeclaredValue.equals(" ") ? "$" + formatNumber(DeclaredValue) + " USD" : "-");
    }

    private String getAmountUSD() {
        // Zero matches only the exact text "0.00"; "0" or "0.0" still pass and format as "$0.00
        // USD".
        return (!AmountUSD.equals(" ") && !AmountUSD.equals("0.00") ? "$" + formatNumber(AmountUSD) + " USD" : "-");
    }

    private String getAmountLocal() {
        return (!AmountLocal.equals(" ") && !AmountLocal.equals("0.00") ? formatNumber(AmountLocal) : "-");
    }

    public String getStatusCode() {
        // A missing status code falls back to "-1" rather than a dash.
        return (!StatusCode.equals(" ") ? StatusCode : "-1");
    }
    public String getCharges(String ciso, String csymbol){
        String Charges="-";
        // Both amounts must be present and non-zero, else the result is a dash.
        if(!this.getAmountLocal().equals("-")&& !this.getAmountUSD().equals("-"))Charges=this.getAmountUSD()+" / "+csymbol+this.getAmountLocal()+" "+ciso;
        return Charges;
    }

    private String formatNumber(String value) {
        DecimalFormat df = new DecimalFormat("0.00");
        // Rounds up, so 7.001 prints as 7.01; non-numeric text makes parseDouble throw
        // NumberFormatException.
        df.setRoundingMode(RoundingMode.CEILING);
        Double numberValue = Double.parseDouble(value);
        String formatAmount = df.format(numberValue);
        return formatAmount;
    }

}
