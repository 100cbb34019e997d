package com.almerix.audace.colis_assurance.colis_assurance.data.local.entity;

import androidx.room.Embedded;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.almerix.audace.colis_assurance.colis_assurance.Models.Adresse;
import com.almerix.audace.colis_assurance.colis_assurance.Models.Colis;
import com.almerix.audace.colis_assurance.colis_assurance.Models.Destinataire;
import com.almerix.audace.colis_assurance.colis_assurance.Models.Expediteur;

@Entity(tableName = "livraisons") // On lui donne un nom de table explicite
public class LivraisonEntity {
    @PrimaryKey
    public int id;

    public String code;
    public String date;
    public int statut; // On garde le statut pour distinguer les listes

    /**
     * These object-typed fields are embedded as prefixed columns (colis_title, adresse_debut_lat,
     * ...), so no type converters are needed.
     */
    @Embedded(prefix = "colis_")
    public Colis colis;
    @Embedded(prefix = "expediteur_")
    public Expediteur expediteur;
    @Embedded(prefix = "destinataire_")
    public Destinataire destinataire;
    @Embedded(prefix = "adresse_debut_")
    public Adresse adresseDebut;
    @Embedded(prefix = "adresse_fin_")
    public Adresse adresseFin;

    // Cet ID nous permet de filtrer les livraisons pour un utilisateur (filleul) spécifique.
    public int userId;
}
