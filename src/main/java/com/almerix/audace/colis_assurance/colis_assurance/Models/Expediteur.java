/*
 * Mutable serialisable bean for a delivery's sender, with first name, last name and phone, carried
 * inside a Livraison.
 */
package com.almerix.audace.colis_assurance.colis_assurance.Models;

import java.io.Serializable;

/**
 * L'expéditeur d'une livraison. Room l'intègre dans livraisons avec le préfixe expediteur_.
 */
public class Expediteur implements Serializable {
    private String name;
    private String lastName;
    /**
     * Held as text, so any leading + or spacing stays exactly as given.
     */
    private String phone;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
