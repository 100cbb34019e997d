package com.almerix.audace.colis_assurance.colis_assurance.Models;

import java.io.Serializable;
import java.util.Map;

/**
 * Livraisons par mois de l'année, clés 0 (Jan) à 11 (Dec).
 */
public class YearlyStatistics implements Serializable {
    private Map<Integer, Integer> deliveries_per_month;

    public Map<Integer, Integer> getDeliveries_per_month() {
        return deliveries_per_month;
    }
}
