/*
 * Stores an HTTP status code and response body, and sorts the code into success, client-error or
 * server-error ranges. It also reads an error message or type from a JSON body shaped as
 * {"error":{"message":...,"type":...}}. Code 800 is a local loader error: it counts as a server
 * error, and it skips body parsing when a message is asked for.
 */
package com.almerix.audace.colis_assurance.colis_assurance.backend;

import org.json.JSONObject;

public class  ResultWrapper {
    /**
     * Two checks use this value differently: isServerError matches exactly 800, while
     * getErrorMessage treats any code of 800 or more as a loader error.
     */
    public static final int ERROR_CODE_LOADER = 800;
    public int    code = 200;
    public String body = "";
    public String errorString;

    /**
     * @return {@link boolean}
     */
    public boolean isSuccessful() {
        return this.code<
                300 && this.code>=200;
    }

    /**
     * @return {@link boolean}
     */
    public boolean isClientError() {
        return this.code<
                500 && this.code>=400;
    }

    /**
     * @return {@link boolean}
     */
    public boolean isServerError() {
        // For example, 503 and 800 give true, but 600 and 799 give false.
        return (this.code>=
                500 && this.code<600) || this.code==ERROR_CODE_LOADER;
    }

    /**
     * @param defaultMessage {@link String}
     * @return {@link String}
     */
    public String getErrorMessage(String defaultMessage){
        // Any code at or above 800, such as 801, returns the caller's default without reading the
        // body.
        final boolean isLoaderError = this.code>=ERROR_CODE_LOADER;
        if(isLoaderError){
            return defaultMessage;
        }
        try {
            // The default empty body, or any body that is not JSON, throws here; the exception is
            // caught and the default message is returned.
            final JSONObject json = new JSONObject(this.body);
            if(json.has("error")){
                final JSONObject jsonError = json.getJSONObject("error");
                if(jsonError.has("message")){
                    return jsonError.getString("message");
                }
            }

        }catch (Exception ignore){
            ignore.printStackTrace();
        }
        return defaultMessage;
    }

    /**
     * @return {@link String}
     */
    public String getErrorType(){
        try {
            final JSONObject json = new JSONObject(this.body);
            if(json.has("error")){
                final JSONObject jsonError = json.getJSONObject("error");
                if(jsonError.has("type")){
                    return jsonError.getString("type");
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }
}
