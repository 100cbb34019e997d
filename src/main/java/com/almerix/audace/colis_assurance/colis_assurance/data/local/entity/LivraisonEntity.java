package com.almerix.audace.colis_assurance.colis_assurance.data.local.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.almerix.audace.colis_assurance.colis_assurance.Models.Adresse;
import com.almerix.audace.colis_assurance.colis_assurance.Models.Colis;
import com.almerix.audace.colis_assurance.colis_assurance.Models.Destinataire;
import com.almerix.audace.colis_assurance.colis_assurance.Models.Expediteur;

@Entity(tableName = "livraisons_table") // On lui donne un nom de table explicite
public class LivraisonEntity {
    @PrimaryKey
    public int id;

    public String code;
    public String date;
    public int statut; // On garde le statut pour distinguer les listes

    /**
     * Room can store these object-typed fields only through type converters registered on the
     * database.
     */
    public Colis colis;
    public Expediteur expediteur;
    public Destinataire destinataire;
    public Adresse adresseDebut;
    public Adresse adresseFin;

    // Cet ID nous permet de filtrer les livraisons pour un utilisateur (filleul) spécifique.
    public int userId;
}
