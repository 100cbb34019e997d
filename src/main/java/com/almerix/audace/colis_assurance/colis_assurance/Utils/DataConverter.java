/*
 * Converts deliveries between the Livraison model and the LivraisonEntity row, field by field.
 * Both directions copy the same nine fields. Only the model-to-entity path sets userId, and the
 * entity-to-model path drops it. A field added to either class must be added to all three copying
 * methods to survive a round trip.
 */
package com.almerix.audace.colis_assurance.colis_assurance.Utils;

import com.almerix.audace.colis_assurance.colis_assurance.Models.Livraison;
import com.almerix.audace.colis_assurance.colis_assurance.data.local.entity.LivraisonEntity;

import java.util.ArrayList;
import java.util.List;

public class DataConverter {
    public static List<Livraison> convertEntityToModel(List<LivraisonEntity> entities) {
        List<Livraison> models = new ArrayList<>();
        // A null list yields an empty list, but a null element inside the list throws on its first
        // field read.
        if (entities == null) return models;

        for (LivraisonEntity entity : entities) {
            Livraison model = new Livraison();
            model.setId(entity.id);
            model.setStatut(entity.statut);
            model.setDate(entity.date);
            model.setCode(entity.code);
            model.setExpediteur(entity.expediteur);
            model.setDestinataire(entity.destinataire);
            model.setColis(entity.colis);
            model.setAdresseDebut(entity.adresseDebut);
            model.setAdresseFin(entity.adresseFin);
            models.add(model);
        }
        return models;
    }

    public static Livraison convertEntityToModel(LivraisonEntity entity) {
        // Null in gives null out here, unlike the list version, which never returns null.
        if (entity == null) return null;

        Livraison model = new Livraison();
        model.setId(entity.id);
        model.setStatut(entity.statut);
        model.setDate(entity.date);
        model.setCode(entity.code);
        model.setExpediteur(entity.expediteur);
        model.setDestinataire(entity.destinataire);
        model.setColis(entity.colis);
        model.setAdresseDebut(entity.adresseDebut);
        model.setAdresseFin(entity.adresseFin);
        return model;
    }

    /**
     * As in the reverse list converter, a null element inside the list throws.
     */
    public static List<LivraisonEntity> convertModelToEntity(List<Livraison> models, int userId) {
        List<LivraisonEntity> entities = new ArrayList<>();
        if (models == null) return entities;

        for (Livraison model : models) {
            LivraisonEntity entity = new LivraisonEntity();
            entity.id = model.getId();
            entity.statut = model.getStatut();
            entity.date = model.getDate();
            entity.code = model.getCode();
            entity.expediteur = model.getExpediteur();
            entity.destinataire = model.getDestinataire();
            entity.colis = model.getColis();
            entity.adresseDebut = model.getAdresseDebut();
            entity.adresseFin = model.getAdresseFin();
            // Every entity in the batch gets the same owner id.
            entity.userId = userId;
            entities.add(entity);
        }
        return entities;
    }

    /**
     * Tags every entity with userId 0.
     */
    public static List<LivraisonEntity> convertModelToEntity(List<Livraison> models) {
        return convertModelToEntity(models, 0);
    }
}
