/*
 * Stand-in for the Worldpay Android library's ResponseError, which no registry here serves:
 * the error a card screen hands back to BookingFinal as a Serializable extra.
 */
package com.worldpay;

import java.io.Serializable;

public class ResponseError implements Serializable {
    private final String message;

    public ResponseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
