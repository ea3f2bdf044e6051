/*
 * Holds one booked job as a mutable bean: pickup, optional via address, destination, date and
 * time, vehicle type, fare, flight number, notes, payment type and status as text, plus a numeric
 * job id and a completion flag.
 */
package com.sydebex;

public class Trip {
    /**
     * Dates, times and fare stay as plain strings, neither checked nor parsed here, so null or
     * badly formed values are stored as given.
     */
    String photo, pickup, via_address, destination, jobDate, jobTime, vehicle_type, fare, flightNo, notes, payment_type, status;
    /**
     * Stays 0 until setJobId is called.
     */
    int jobId;
    /**
     * False until set; the fields are package-private, so classes in com.sydebex can read the ones
     * that lack a getter directly.
     */
    boolean tripCompleted;

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public int getJobId() {
        return jobId;
    }

    public void setJobId(int jobId) {
        this.jobId = jobId;
    }

    public String getPickup() {
        return pickup;
    }

    public void setPickup(String pickup) {
        this.pickup = pickup;
    }

    public void setVia_address(String via_address) {
        this.via_address = via_address;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getJobDate() {
        return jobDate;
    }

    public void setJobDate(String jobDate) {
        this.jobDate = jobDate;
    }

    public String getJobTime() {
        return jobTime;
    }

    public void setJobTime(String jobTime) {
        this.jobTime = jobTime;
    }

    public String getVehicle_type() {
        return vehicle_type;
    }

    public void setVehicle_type(String vehicle_type) {
        this.vehicle_type = vehicle_type;
    }

    public String getFare() {
        return fare;
    }

    public void setFare(String fare) {
        this.fare = fare;
    }

    public void setFlightNo(String flightNo) {
        this.flightNo = flightNo;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setPayment_type(String payment_type) {
        this.payment_type = payment_type;
    }

    /**
     * Returns null when no status was set, since nothing here fills a default.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTripCompleted(boolean tripCompleted) {
        this.tripCompleted = tripCompleted;
    }
}
