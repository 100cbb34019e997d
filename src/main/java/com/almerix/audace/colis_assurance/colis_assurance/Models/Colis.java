/*
 * Mutable serialisable bean for a parcel: title, description, code, an integer value and two
 * picture strings, carried inside a Livraison.
 */
package com.almerix.audace.colis_assurance.colis_assurance.Models;

import java.io.Serializable;

/**
 * Le colis d'une livraison. Room l'intègre dans livraisons avec le préfixe colis_.
 */
public class Colis implements Serializable {
    private String title;
    private String description;
    private String code;
    /**
     * Integer only, so fractional amounts cannot be held; unset reads as 0.
     */
    private int value;
    /**
     * Two fixed picture slots rather than a list; either may be null when never set.
     */
    private String picture1;
    private String picture2;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public String getPicture1() {
        return picture1;
    }

    public void setPicture1(String picture1) {
        this.picture1 = picture1;
    }

    public String getPicture2() {
        return picture2;
    }

    public void setPicture2(String picture2) {
        this.picture2 = picture2;
    }
}
