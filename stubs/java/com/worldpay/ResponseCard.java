/*
 * Stand-in for the Worldpay Android library's ResponseCard, which no registry here serves:
 * the card details a card screen hands back to BookingFinal as a Serializable extra.
 */
package com.worldpay;

import java.io.Serializable;

public class ResponseCard implements Serializable {
    private final String token, name, cardIssuer, countryCode;

    public ResponseCard(String token, String name, String cardIssuer, String countryCode) {
        this.token = token;
        this.name = name;
        this.cardIssuer = cardIssuer;
        this.countryCode = countryCode;
    }

    public String getToken() {
        return token;
    }

    public String getName() {
        return name;
    }

    public String getCardIssuer() {
        return cardIssuer;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
