/*
 * Turns a JSON array of promo referrals into read-only objects that add commission earned and join
 * time to the usual referral fields.
 */
package com.almerix.audace.colis_assurance.colis_assurance.Models;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.List;

/**
 * Un filleul promo avec les commissions qu'il a rapportées (noms des champs = clés JSON).
 */
public class PromoFilleul implements Serializable {
    private int id;
    private String name;
    private String lastName;
    private String tel;
    private int courses_realisees;
    /**
     * A double, so commissions may carry fractions; an absent key reads 0.0.
     */
    private double commissions_rapportees_par_ce_filleul;
    /**
     * Raw JSON text; no date parsing happens here.
     */
    private String joined_at;

    /**
     * Same TypeToken pattern as Appuser.fromJsonArray; malformed JSON makes Gson throw
     * JsonSyntaxException.
     */
    public static List<PromoFilleul> fromJsonArray(String json) {
        return new Gson().fromJson(json, new TypeToken<List<PromoFilleul>>(){}.getType());
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLastName() {
        return lastName;
    }

    public String getTel() {
        return tel;
    }

    public int getCourses_realisees() {
        return courses_realisees;
    }

    public double getCommissions_rapportees_par_ce_filleul() {
        return commissions_rapportees_par_ce_filleul;
    }

    public String getJoined_at() {
        return joined_at;
    }
}
