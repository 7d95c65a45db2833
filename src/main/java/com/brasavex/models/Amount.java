package com.brasavex.models;

/**
 * A price in major units (4.99, not micros) with its ISO 4217 currency code.
 */
public class Amount {
    private final double price;
    private final String currencyCode;

    public Amount(double price, String currencyCode) {
        this.price = price;
        this.currencyCode = currencyCode;
    }

    public double getPrice() {
        return price;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}
