// Stand-in for the Google Mobile Ads SDK's AdValue (see MobileAds): the value of a paid impression.
package com.google.android.gms.ads;

public class AdValue {
    /** What one impression earns here: 2000 micros (2 USD a thousand), estimated (precision 1). */
    static final AdValue IMPRESSION = new AdValue(1, "USD", 2000);

    private final int precisionType;
    private final String currencyCode;
    private final long valueMicros;

    AdValue(int precisionType, String currencyCode, long valueMicros) {
        this.precisionType = precisionType;
        this.currencyCode = currencyCode;
        this.valueMicros = valueMicros;
    }

    public int getPrecisionType() {
        return precisionType;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public long getValueMicros() {
        return valueMicros;
    }
}
