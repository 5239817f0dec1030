/*
 * Holds one contact as a relation text and a phone number, both plain strings with no checks;
 * unset values stay null.
 */
package com.yw.model;

public class ContactModel {
    private String Relation;
    public String getRelation() {
        return Relation;
    }
    public void setRelation(String relation) {
        this.Relation = relation;
    }
    private String Phone;
    public String getPhone() {
        return Phone;
    }
    public void setPhone(String phone) {
        this.Phone = phone;
    }
}
