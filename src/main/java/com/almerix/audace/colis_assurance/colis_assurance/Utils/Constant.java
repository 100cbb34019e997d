/*
 * Role code strings; each must match the role text exactly, including case and the mix of
 * underscore and camel-case spelling.
 */
package com.almerix.audace.colis_assurance.colis_assurance.Utils;

public class Constant {

    public static final String ROLE_SUPER_LIVREUR = "super";
    public static final String ROLE_LIVREUR_ORDINAIRE = "ordinaire";
    public static final String ROLE_LIVREUR_FILLEULE = "livreur_filleule";
    public static final String ROLE_LIVREUR_ECOMMERCANT_FILLEULE = "ecommercantFilleule";
    public static final String ROLE_LIVREUR_ECOMMERCANT = "ecommercant";

}
