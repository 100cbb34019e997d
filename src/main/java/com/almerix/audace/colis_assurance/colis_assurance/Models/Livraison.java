/*
 * Holds one delivery: id, status, date and code plus nested sender, recipient, parcel and start
 * and end positions. Every nested type is Serializable, so the whole graph can go into a Bundle,
 * as CourseBottomSheetFragment reads it back with getSerializable. toJson turns the same graph
 * into JSON with Gson.
 */
package com.almerix.audace.colis_assurance.colis_assurance.Models;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * Une livraison telle que le serveur l'envoie et la reçoit (noms des champs = clés JSON).
 */
public class Livraison implements Serializable {
    private int id;
    /**
     * Plain int; LivraisonDao's queries treat statut 1 as active and every other value as history.
     */
    private int statut;
    /**
     * Kept as text; nothing here parses it, so its format is whatever the sender gave.
     */
    private String date;
    private String code;
    private Expediteur expediteur;
    private Destinataire destinataire;
    private Colis colis;
    private Adresse adresseDebut;
    private Adresse adresseFin;

    /**
     * Writes every non-transient field including nested objects; nested objects left null are
     * omitted, since Gson skips nulls by default.
     */
    public static String toJson(Livraison livraison) {
        return new Gson().toJson(livraison);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getStatut() {
        return statut;
    }

    public void setStatut(int statut) {
        this.statut = statut;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Expediteur getExpediteur() {
        return expediteur;
    }

    public void setExpediteur(Expediteur expediteur) {
        this.expediteur = expediteur;
    }

    public Destinataire getDestinataire() {
        return destinataire;
    }

    public void setDestinataire(Destinataire destinataire) {
        this.destinataire = destinataire;
    }

    public Colis getColis() {
        return colis;
    }

    public void setColis(Colis colis) {
        this.colis = colis;
    }

    public Adresse getAdresseDebut() {
        return adresseDebut;
    }

    public void setAdresseDebut(Adresse adresseDebut) {
        this.adresseDebut = adresseDebut;
    }

    public Adresse getAdresseFin() {
        return adresseFin;
    }

    public void setAdresseFin(Adresse adresseFin) {
        this.adresseFin = adresseFin;
    }
}
