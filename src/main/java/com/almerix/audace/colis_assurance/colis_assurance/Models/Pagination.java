package com.almerix.audace.colis_assurance.colis_assurance.Models;

import java.io.Serializable;

/**
 * Bloc pagination de la réponse des filleuls promo; aucun appelant ne lit ses valeurs.
 */
public class Pagination implements Serializable {
}
