/*
 * Turns a JSON array of referred users into Appuser objects with read-only getters.
 */
package com.almerix.audace.colis_assurance.colis_assurance.Models;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.List;

/**
 * Un filleul tel que le serveur l'envoie (noms des champs = clés JSON).
 */
public class Appuser implements Serializable {
    private int id;
    private String name;
    private String lastName;
    private String tel;
    private int courses_realisees;

    /**
     * The anonymous TypeToken keeps the List<Appuser> type at runtime so Gson builds Appuser
     * elements; missing keys leave ints at 0 and strings null.
     */
    public static List<Appuser> fromJsonArray(String json) {
        return new Gson().fromJson(json, new TypeToken<List<Appuser>>(){}.getType());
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
}
