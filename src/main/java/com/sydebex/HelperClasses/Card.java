/*
 * Plain holder for one saved card, every value kept as a String; RecyclerAdapterPaymentmethod
 * reads the number, expiry and type to draw a row.
 */
package com.sydebex.HelperClasses;

public class Card {
    /**
     * Package-private, with no constructor, so a new instance has all six null until its setters
     * run.
     */
    String card_id, card_number, exp_month, exp_year, cvc, card_type;

    public String getCard_id() {
        return card_id;
    }

    public void setCard_id(String card_id) {
        this.card_id = card_id;
    }

    public String getCard_number() {
        return card_number;
    }

    public void setCard_number(String card_number) {
        this.card_number = card_number;
    }

    public String getExp_month() {
        return exp_month;
    }

    public void setExp_month(String exp_month) {
        this.exp_month = exp_month;
    }

    public String getExp_year() {
        return exp_year;
    }

    public void setExp_year(String exp_year) {
        this.exp_year = exp_year;
    }

    public String getCvc() {
        return cvc;
    }

    public void setCvc(String cvc) {
        this.cvc = cvc;
    }

    public String getCard_type() {
        return card_type;
    }

    public void setCard_type(String card_type) {
        this.card_type = card_type;
    }
}
