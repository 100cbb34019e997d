package com.almerix.audace.colis_assurance.colis_assurance.Models;

import java.io.Serializable;

/**
 * Une position (début ou fin de livraison). Room l'intègre avec le préfixe adresse_debut_ ou
 * adresse_fin_.
 */
public class Adresse implements Serializable {
    private double longitude;
    private double lat;

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }
}
