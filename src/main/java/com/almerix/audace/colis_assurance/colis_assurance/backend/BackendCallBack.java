package com.almerix.audace.colis_assurance.colis_assurance.backend;

/**
 * Interface de rappel pour les réponses d'une requête au Backend.
 */
public interface BackendCallBack {
    /**
     * Échec HTTP : délègue à {@link #onFailure(String)} avec un message
     * contenant le code HTTP.
     *
     * @param code le code HTTP de la réponse
     * @param body le corps de la réponse
     */
    default void onFailure(int code,String  body) {
        // The response body is dropped here, so implementations that need it must override this
        // overload rather than the message-only one.
        this.onFailure("Erreur HTTP "+code);
    }

    /**
     * @param message le message d'erreur
     */
    void onFailure(String message);

    /**
     * @param code le code HTTP de la réponse
     * @param body le corps de la réponse
     */
    void onSuccess(int code,String body);
}
