package com.almerix.audace.colis_assurance.colis_assurance.Models;

import java.io.Serializable;

/**
 * Le destinataire d'une livraison. Room l'intègre dans livraisons avec le préfixe destinataire_.
 */
public class Destinataire implements Serializable {
    private String phone;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
