/*
 * Carries one vehicle choice's type, description, seat and luggage counts and price as text, with
 * getters only; being Serializable lets it go into an Intent extra.
 */
package com.sydebex;

import java.io.Serializable;

public class Vehicle implements Serializable {
    String type, description, seats, luggage, small_luggage, price;

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public String getSeats() {
        return seats;
    }

    public String getLuggage() {
        return luggage;
    }

    public String getSmall_luggage() {
        return small_luggage;
    }

    public String getPrice() {
        return price;
    }

    // The bookings send String.valueOf(vehicle) as vehicle_type
    @Override
    public String toString() {
        // With no type set this returns null, so String.valueOf(vehicle) gives null too, not
        // "null".
        return type;
    }
}
