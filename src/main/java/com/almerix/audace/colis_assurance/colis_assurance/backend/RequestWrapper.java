package com.almerix.audace.colis_assurance.colis_assurance.backend;

import android.os.Build;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * Classe utilitaire pour wrapper les requetes
 */
public class RequestWrapper {
    /**
     * Méthode POST d'une requête au serveur
     **/
    public static final String  METHOD_POST = "POST";
    /**
     * Méthode GET d'une requête au serveur
     **/
    public static final String  METHOD_GET = "GET";
    /**
     * Méthode PUT d'une requête au serveur
     **/
    public static final String  METHOD_PUT = "PUT";
    /**
     * Une variable représentant l'URL d'une requête au serveur
     **/
    public String               url = null;
    /**
     * Une variable représentant la Méthode d'une requête au serveur
     **/
    public String               method = METHOD_GET;
    /**
     * Une variable représentant le Jeton d'une requête au serveur
     **/
    public String               token = null;
    /**
     * Une variable représentant le JsonObject d'une requête au serveur
     **/
    private JSONObject          json  = null;
    /**
     * Paramètres de formulaire : nom -> (valeur, est un chemin de fichier)
     **/
    private HashMap<String, Pair<String, Boolean>>  formHashMap   = null;

    /**
     * @param _paramName  la valeur String _paramName
     * @param _paramValue la valeur booleenne _paramValue
     * @return RequestWrapper la valeur RequestWrapper
     */
    public RequestWrapper addParam(String _paramName, boolean _paramValue) {
        // A failed put is caught so the builder chain still returns this, and the parameter is
        // then simply absent from the body.
        try {
            this.getJson()
                .put(_paramName, _paramValue);
        }
        catch (Exception e) {
            Log.getStackTraceString(e);
        }
        return this;
    }

    /**
     * @param _paramName  String _paramName
     * @param _paramValue String _paramValue
     * @return {RequestWrapper}
     */
    public RequestWrapper addParam(String _paramName, String _paramValue) {
        try {
            this.getJson()
                .put(_paramName, _paramValue);
        }
        catch (Exception e) {
            Log.getStackTraceString(e);
        }
        return this;
    }

    /**
     * @param _paramName  String _paramName
     * @param _paramValue Double _paramValue
     * @return {RequestWrapper}
     */
    public RequestWrapper addParam(String _paramName, double _paramValue) {
        // JSONObject rejects NaN and infinite doubles, so such a value ends up missing from the
        // body.
        try {
            this.getJson()
                .put(_paramName, _paramValue);
        }
        catch (Exception e) {
            Log.getStackTraceString(e);
        }
        return this;
    }


    /**
     * @param _paramName String _paramName
     * @param _paramValue String _paramValue
     * @return {RequestWrapper}
     */
    public RequestWrapper addFormParam(String _paramName, String _paramValue) {
        // Form values are sent only while no JSON object exists. A later addParam or getJson call
        // switches the request to JSON. Reusing a name overwrites the earlier entry.
        this.getFormHashMap()
            .put(_paramName, new Pair<>(_paramValue, false));
        return this;
    }
    /**
     * @param _paramName String _paramName
     * @param _paramValue String chemin complet du fichier
     * @return {RequestWrapper}
     */
    public RequestWrapper addFileFormParam(String _paramName, String _paramValue) {
        // The true flag makes createRequestBody treat the value as a file path. The file is only
        // opened when the body is built.
        this.getFormHashMap()
            .put(_paramName, new Pair<>(_paramValue, true));
        return this;
    }


    /**
     * @return JSONObject
     */
    public JSONObject getJson() {
        // The object is created on first use. A non-null json selects the JSON body and the
        // Content-Type header, so even a bare getJson() call moves the request away from form
        // data.
        if (json == null) {
            json = new JSONObject();
        }
        return json;
    }

    /**
     * @return les paramètres de formulaire "clé , valeur"
     */
    private HashMap<String, Pair<String, Boolean>> getFormHashMap() {
        if (formHashMap == null) {
            formHashMap = new HashMap<>();
        }
        return formHashMap;
    }


    /**
     * @return Request
     */
    public Request getRequest() {
        // url must be set before this call.
        Request.Builder builder = new Request.Builder();
        builder.url(this.url);

        // method is compared by value, so a null method throws here.
        if (this.method
                .equals(METHOD_GET)) {
            builder.get();
        } else {
            // The body is built once and shared by the POST and PUT branches.
            RequestBody body = createRequestBody();
            if (this.method
                    .equals(METHOD_POST)) {
                builder.post(body);
            }
            if (this.method
                    .equals(METHOD_PUT)) {
                builder.put(body);
            }
        }
        if (token != null) {
            builder.addHeader("Authorization", "Bearer " + token);
        }
        // The header follows the json field, not the method, so a GET made after getJson() still
        // carries it.
        if (json != null) {
            builder.addHeader("Content-Type", "application/json");
        }
        return builder.build();
    }

    /**
     * @return RequestBody
     */
    private RequestBody createRequestBody() {

        // JSON wins: once the JSON object exists, the form map is ignored entirely.
        if (this.json == null) {
            MultipartBody.Builder formBuilder = new MultipartBody.Builder();

            formBuilder.setType(MultipartBody.FORM);

            final Set<Map.Entry<String, Pair<String, Boolean>>>
                entryHashSet =
                this.getEntrySet();
            for (Map.Entry<String, Pair<String, Boolean>>
                entry : entryHashSet) {
                final String                  paramName  = entry.getKey();
                final Pair<String, Boolean>   paramValue = entry.getValue();

                final String  pValue    = paramValue.first;
                final boolean isFileStr = paramValue.second;

                // File parts are named after the last path segment, e.g. "/sdcard/a/photo.jpg" is
                // sent as "photo.jpg".
                if (isFileStr) {
                    File file = new File(pValue);
                    String mimeType = this.getMimeType(file);
                    formBuilder.addFormDataPart(paramName, file.getName(),
                        RequestBody.create(file, MediaType.parse(mimeType)));
                } else {
                    formBuilder.addFormDataPart(paramName, pValue);
                }
            }

            // An empty form map makes build throw, since OkHttp requires at least one multipart
            // part.
            return formBuilder.build();
        }
        else {
            // The body is sent as the UTF-8 string form of the object.
            return RequestBody.create(this.json.toString(),
                MediaType.parse("application/json; charset=utf-8"));
        }
    }

    /**
     * @return Set<Map.Entry<String, Pair<String, Boolean>>>
     */
    private Set<Map.Entry<String, Pair<String, Boolean>>> getEntrySet() {
        return this.getFormHashMap()
                    .entrySet();
    }


    /**
     * @return JSONObject
     */
    private JSONObject getFormContent() {
        // Only used by toString. File entries are listed by their path, not their content. Map
        // keys are unique, so accumulate never merges values into an array here.
        JSONObject result = new JSONObject();
        try {
            final Set<Map.Entry<String, Pair<String, Boolean>>>
                entryHashSet =
                this.getEntrySet();
            for (Map.Entry<String, Pair<String, Boolean>>
                entry : entryHashSet) {
                final String                  paramName  = entry.getKey();
                final Pair<String, Boolean>   paramValue = entry.getValue();

                final String  pValue    = paramValue.first;

                result.accumulate(paramName, pValue);
            }

        }
        catch (Exception e) {
            Log.getStackTraceString(e);
        }
        return result;
    }

    /**
     * Une creation d'une requete multipart pour l'envoi d'une image
     */
    public static MultipartBody buildRequestBody(String title,String format, File image) {
        // format is both the MIME subtype and the filename extension, e.g. title "recu" and format
        // "png" give "image/png" and "recu.png".
        MediaType MEDIA_TYPE = MediaType.parse("image/"+format);
        return new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("action","upload")
                .addFormDataPart("format","json")
                .addFormDataPart("filename", title + "." + format)
                .addFormDataPart("file", "...", RequestBody.create(MEDIA_TYPE, image))
                .build();
    }

    /**
     * Une creation d'une requete pour une chaine de caracteres
     */
    public static RequestBody buildRequestBody(String body) {
        MediaType mediaType = MediaType.parse("application/json");
        return RequestBody.create(mediaType,body);
    }


    /**
     * @param file le fichier dont on cherche le type MIME
     * @return String
     */
    private String getMimeType(File file) {
        // Below Android O, java.nio.file is unavailable, so mimeType stays null and falls back to
        // application/octet-stream.
        String mimeType = null;
        try {
            if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.O) {
                mimeType = Files.probeContentType(file.toPath());
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "application/octet-stream";
        }
        // Si le type MIME n'a pas pu être déterminé, définissez un type MIME par défaut
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }
        return mimeType;
    }




    
    /**
     * @return String
     */
    @Override
    public String toString() {
        final String newLine = "\n";
        final String tab = "\t";

        StringBuilder result = new StringBuilder();

        result.append(newLine)
                .append("[")
                .append(newLine)
                .append(tab + tab)
                .append("URL: ")
                .append(this.url)
                .append(newLine)
                .append(tab + tab)
                .append("Method: ")
                .append(this.method)
                .append(newLine)
                .append(tab + tab)
                .append("Token: ")
                .append(this.token)
                .append(newLine);

        // Only the label depends on json. The content printed below always comes from the form
        // map.
        final boolean json = this.json != null;
        result.append
                (String.format(tab + tab + "Request(%s): \n",
                json?"JSON":"FormData")
        );
        result.append(this.getFormContent())
                .append(newLine);


        result.append("]")
                .append(newLine);
        return result.toString();
    }
}
