/*
 * Wraps one charge's raw text values and turns them into display strings, showing a dash for empty
 * ones. Amounts are parsed as doubles and rounded up to two decimals. getCharges joins the USD and
 * local figures only when both are present.
 */
package com.solbenix.myaero.obj;

import java.math.RoundingMode;
import java.text.DecimalFormat;

public class Charge {

    String Description, ChargeType, AmountUSD, AmountLocal;

    public Charge(String description, String chargeType, String amountUSD, String amountLocal) {
        this.Description = description;
        this.ChargeType = chargeType;
        this.AmountUSD = amountUSD;
        this.AmountLocal = amountLocal;
    }

    public String getDescription() {
        // An empty description shows as a dash.
        return (Description.length() != 0 ? Description : "-");
    }

    private String getAmountUSD() {
        String formatAmount="";
        if (AmountUSD.length() != 0) {
            formatAmount = formatNumber(AmountUSD);
            formatAmount = "$" + formatAmount + " USD";
        } else formatAmount = "-";
        return formatAmount;
    }

    private String getAmountLocal() {
        return (AmountLocal.length() != 0 ? formatNumber(AmountLocal) : "-");
    }

    public String getChargeType() {
        return ChargeType;
    }
    public String getCharges(String ciso, String csymbol){
        String Charges="-";
        // Example: USD "12.341", local "250", ciso "MXN" and csymbol "$" give "$12.35 USD /
        // $250.00 MXN"; if either amount is empty, the result stays a dash.
        if(!this.getAmountLocal().equals("-")&& !this.getAmountUSD().equals("-"))Charges=this.getAmountUSD()+" / "+csymbol+this.getAmountLocal()+" "+ciso;
        return Charges;
    }
    private String formatNumber(String value) {
        DecimalFormat df = new DecimalFormat("0.00");
        // CEILING rounds toward positive infinity, so 1.001 becomes 1.01.
        df.setRoundingMode(RoundingMode.CEILING);
        Double numberValue = Double.parseDouble(value);
        String formatAmount = df.format(numberValue);
        return formatAmount;
    }

}
