/*
 * Wraps each backend endpoint in a static method that builds a request, hands it to Loader and
 * relays Loader's result to a BackendCallBack. Bodies are built as JSON and sent with
 * Loader.loadJson, while reads go through Loader.loadGet, with list reads getting a page number
 * formatted into the URL. Both paths carry the caller's token. Every method catches exceptions
 * raised while building the request and reports them through onFailure on the calling thread. A
 * Loader IOException is likewise reduced to its message, so a callback receives either a status
 * code and body or a single error string.
 */
package com.almerix.audace.colis_assurance.colis_assurance.Apis;

import android.util.Log;

import com.almerix.audace.colis_assurance.colis_assurance.backend.BackendCallBack;

import java.io.IOException;

import org.json.JSONObject;

public final class Apis {
    /**
     * This is read from a system property with a fallback default. Set the property before this
     * class loads, because every endpoint below is concatenated once during static initialisation
     * and does not follow a later change to BASE_URL.
     */
    public static String BASE_URL = System.getProperty("colis.api.url", "https://api-host.example/api/v1/");
    public static String BASE_URL_STORAGE = System.getProperty("colis.storage.url", "https://api-host.example/");
    private static String GET_AUTHENTICATION_OTP_CODE = BASE_URL + "otp/create";
    private static String UPDATE_PROFILE = BASE_URL + "updateprofile";

    /**
     * Templates containing %d take the page through String.format in the matching method.
     * GET_FILLEULE_LIST_LIVRAISON takes two values, the id first and then the page.
     */
    private static String GET_FINANCE_DATA = BASE_URL + "finance?page=%d";


    private static String GET_LIST_LIVRAISON = BASE_URL + "package/list?page=%d";
    private static String GET_FILLEULE_LIST_LIVRAISON = BASE_URL + "package/list/filleule/%d?page=%d";
    private static String GET_LIST_LIVRAISON_HISTORIQUE = BASE_URL + "package/list/historique?page=%d";
    private static String GET_STATE = BASE_URL + "statistics/all";
    private static String OTP_CODE_VERIFICATION = BASE_URL + "otp/verify";
    private static String OTP_CODE_VERIFICATION_FIN_LIVRAISON = BASE_URL + "otp/verify/endcourse";

    private static String STORE_LIVRAISON = BASE_URL + "package";
    private static String GENERATE_LIVRAISON_CANCEL_CODE =  BASE_URL + "package/cancelcourse";
    private static String ADD_FILLEUL = BASE_URL + "add/user";
    private static String LOGIN = BASE_URL + "login";

    private static String GET_FILLEULS = BASE_URL + "filleuls?page=%d";
    /**
     * Unlike most endpoints, these last four are public so other classes can read them, but they
     * are still fixed at class load.
     */
    public static String MOOV_MONEY_PAYMENT = BASE_URL + "payment/moovmoney";

    public static String GET_TOTAL_COMMISSIONS = BASE_URL + "total-commissions";
    public static String GET_PROMO_FILLEULS = BASE_URL + "promo-filleuls-commissions?page=%d";
    public static String GENERATE_REFERRAL_CODE = BASE_URL + "generate-referral-code";


    /**
     * Requests an OTP for phoneNumber. The referral code is added only when it is non-null and
     * non-empty, so an empty string sends the same body as null.
     */
    public  static void sendCodeOtp(String phoneNumber,String referralCode, BackendCallBack callback){
        JSONObject o = new JSONObject();

        try{
            o.put("phoneNumber",phoneNumber);
            if (referralCode != null && !referralCode.isEmpty()) {
                o.put("referralCode", referralCode);
            }
            Loader.loadJson(o.toString(), GET_AUTHENTICATION_OTP_CODE, null, new Loader.ApiCallback() {
                @Override
                public void onSuccess(int code, String body) {
                    callback.onSuccess(code,body);
                }

                @Override
                public void onFailure(IOException e) {
                    // Only the exception message reaches the caller, and it may be null for an
                    // IOException created without one.
                    callback.onFailure(e.getMessage());
                }
            });
        }catch (Exception e){
            callback.onFailure(e.getMessage());
        }
    }

    /**
     * Requests a cancellation code for a delivery, sending the phone under the key phone along
     * with the caller's token.
     */
    public  static void generateOtpCodeCancelLivraison(String phoneNumber, String token,BackendCallBack callback){
        JSONObject o = new JSONObject();
        try{
            o.put("phone",phoneNumber);
            Loader.loadJson(o.toString(), GENERATE_LIVRAISON_CANCEL_CODE, token, new Loader.ApiCallback() {
                @Override
                public void onSuccess(int code, String body) {
                    callback.onSuccess(code,body);
                }

                @Override
                public void onFailure(IOException e) {
                    callback.onFailure(e.getMessage());
                }
            });
        }catch (Exception e){
            callback.onFailure(e.getMessage());
        }
    }
    /**
     * Verifies an OTP either at sign-in or at the end of a delivery. typeVerification and
     * idLivraison are sent as given, and the coordinates go out as JSON numbers.
     */
    public  static void checkOtpCode(String phoneNumber,double longitude,double latitude, String otpCode, int typeVerification,int idLivraison, String token,String referralCode, BackendCallBack callback){

        JSONObject o = new JSONObject();
        try{
            o.put("phoneNumber", phoneNumber);
            o.put("otpCode", otpCode);
            o.put("typeVerification", typeVerification);
            o.put("idLivraison",idLivraison);
            o.put("longitude",longitude);
            o.put("latitude",latitude);

            // The key here is referral_code, whereas sendCodeOtp sends referralCode, so the two
            // bodies are not interchangeable.
            if (referralCode != null && !referralCode.isEmpty()) {
                o.put("referral_code",referralCode);
            }
            Log.d("JSON_REQUEST",o.toString());
            // Only a placeholder is printed when a token is present, never the token itself. A
            // whitespace-only token still counts as absent when the endpoint is chosen below, yet
            // it is passed to Loader as given.
            System.out.println("iam TOKEN"+(token == null || token.isEmpty() ? "" : "[hidden]"));

            // A non-empty token means the end-of-delivery verification
            Loader.loadJson(o.toString(), token != null && !token.trim().isEmpty() ? OTP_CODE_VERIFICATION_FIN_LIVRAISON : OTP_CODE_VERIFICATION, token, new Loader.ApiCallback() {
                @Override
                public void onSuccess(int code, String body) {
                    callback.onSuccess(code,body);
                }

                @Override
                public void onFailure(IOException e) {
                    callback.onFailure(e.getMessage());
                }
            });
        }catch (Exception e){
            // JSONObject.put rejects NaN or infinite doubles, so such coordinates land here and
            // reach the caller through onFailure.
            callback.onFailure(e.getMessage());
        }
    }
    /**
     * The data string is sent unchanged as the body, so the caller builds the JSON text itself.
     */
    public static void updateProfile(String data,String token, BackendCallBack callback) {
        try {
            Loader.loadJson(data, UPDATE_PROFILE, token, new Loader.ApiCallback() {
                @Override
                public void onSuccess(int code, String body) {
                    callback.onSuccess(code, body);
                }

                @Override
                public void onFailure(IOException e) {
                    callback.onFailure(e.getMessage());
                }
            });
        } catch (Exception e) {
            callback.onFailure(e.getMessage());
        }
    }

    public static void getFinanceData(Integer page, String token, BackendCallBack callback) {
        try {
            // page is dereferenced by toString, so a null page throws NullPointerException, which
            // the catch below reports through onFailure.
            String url = String.format(GET_FINANCE_DATA, page.toString().trim().isEmpty() ? 1 : page);
            System.out.println("URL: " + url);

            Loader.loadGet(url, token, new Loader.ApiCallback() {
                @Override
                public void onSuccess(int code, String body) {
                    callback.onSuccess(code, body);
                }

                @Override
                public void onFailure(IOException e) {
                    callback.onFailure(e.getMessage());
                }
            });
        } catch (Exception e) {
            callback.onFailure(e.getMessage());
        }
    }


    /**
     * Submits a new delivery, with dataLivraison passed through as the body without parsing.
     */
    public static void storeLivraison(String dataLivraison, String token, BackendCallBack callback) {
        try {
            Loader.loadJson(dataLivraison, STORE_LIVRAISON, token, new Loader.ApiCallback() {
                @Override
                public void onSuccess(int code, String body) {
                    callback.onSuccess(code, body);
                }

                @Override
                public void onFailure(IOException e) {
                    callback.onFailure(e.getMessage());
                }
            });
        } catch (Exception e) {
            callback.onFailure(e.getMessage());
        }
    }


    public static void addFilleul(String phone,String token, BackendCallBack callback){
        try{
            JSONObject data = new JSONObject();
            // The fixed +226 prefix is prepended, so callers pass the number without it, and a
            // number that already carries it would get it twice.
            data.put("tel","+226"+phone);
            Loader.loadJson(data.toString(), ADD_FILLEUL, token, new Loader.ApiCallback() {
                @Override
                public void onSuccess(int code, String body) {
                    callback.onSuccess(code,body);
                }

                @Override
                public void onFailure(IOException e) {
                    callback.onFailure(e.getMessage());
                }
            });
        }catch (Exception e){
            callback.onFailure(e.getMessage());
        }
    }

    /**
     * Signs in with phone and password, sending the FCM token in the same body.
     */
    public static void login(String phone, String password,String fcmToken, BackendCallBack callback){
        try{
            JSONObject data = new JSONObject();
            // Uses the same prefixing as addFilleul, and this request goes out with an empty
            // string as its token.
            data.put("tel","+226"+phone);
            data.put("password",password);
            data.put("fcmToken",fcmToken);
            Loader.loadJson(data.toString(), LOGIN, "", new Loader.ApiCallback() {
                @Override
                public void onSuccess(int code, String body) {
                    callback.onSuccess(code,body);
                }

                @Override
                public void onFailure(IOException e) {
                    callback.onFailure(e.getMessage());
                }
            });
        }catch (Exception e){
            callback.onFailure(e.getMessage());
        }
    }


    public static void getFilleuleListLivraisonData(Integer page,Integer id,String token, BackendCallBack callback){
        try{
            // Arguments follow the template order, id and then page. A page of 0 becomes 1, so id
            // 12 with page 0 gives package/list/filleule/12?page=1. A null page fails on unboxing,
            // and that failure is reported through onFailure.
            String url = String.format(GET_FILLEULE_LIST_LIVRAISON, id,page == 0 ? 1 : page);
            System.out.println("URL"+url);
            Loader.loadGet(url, token, new Loader.ApiCallback() {
                @Override
                public void onSuccess(int code, String body) {
                    callback.onSuccess(code,body);
                }

                @Override
                public void onFailure(IOException e) {
                    callback.onFailure(e.getMessage());
                }
            });
        }catch (Exception e){
            callback.onFailure(e.getMessage());
        }
    }
    public static void getListLivraisonData(Integer page,String token, BackendCallBack callback){
        try{

            // Page 0 maps to 1, while any other value, including a negative one, is formatted as
            // given.
            String url = String.format(GET_LIST_LIVRAISON,page == 0 ? 1 : page);
            System.out.println("URL"+url);
            Loader.loadGet(url, token, new Loader.ApiCallback() {
                @Override
                public void onSuccess(int code, String body) {
                    callback.onSuccess(code,body);
                }

                @Override
                public void onFailure(IOException e) {
                    callback.onFailure(e.getMessage());
                }
            });
        }catch (Exception e){
            callback.onFailure(e.getMessage());
        }
    }

    /**
     * Fetches the user's referrals page by page, treating 0 as the first page.
     */
    public static void getListFilleuls(Integer page,String token, BackendCallBack callback){
        try{
            String url = String.format(GET_FILLEULS,page == 0 ? 1 : page);
            System.out.println("URL"+url);
            Loader.loadGet(url, token, new Loader.ApiCallback() {
                @Override
                public void onSuccess(int code, String body) {
                    callback.onSuccess(code,body);
                }

                @Override
                public void onFailure(IOException e) {
                    callback.onFailure(e.getMessage());
                }
            });
        }catch (Exception e){
            callback.onFailure(e.getMessage());
        }
    }


    /**
     * Follows the same page rule as the live list, so page 0 requests
     * package/list/historique?page=1.
     */
    public static void getListLivraisonHistoriqueData(Integer page, String token, BackendCallBack callback){
        try{
            String url = String.format(GET_LIST_LIVRAISON_HISTORIQUE, page == 0 ? 1 : page);
            System.out.println("URL" + url);
            Loader.loadGet(url, token, new Loader.ApiCallback() {
                @Override
                public void onSuccess(int code, String body) {
                    callback.onSuccess(code,body);
                }

                @Override
                public void onFailure(IOException e) {
                    callback.onFailure(e.getMessage());
                }
            });
        } catch (Exception e) {
            callback.onFailure(e.getMessage());
        }
    }

    /**
     * Takes no page, since the URL is the fixed statistics endpoint.
     */
    public static void getAllStatisticsForFilleuls(String token, BackendCallBack callback) {
        try {

            Loader.loadGet(GET_STATE, token, new Loader.ApiCallback() {
                @Override
                public void onSuccess(int code, String body) {
                    callback.onSuccess(code, body);
                }

                @Override
                public void onFailure(IOException e) {
                    callback.onFailure(e.getMessage());
                }
            });
        } catch (Exception e) {
            callback.onFailure(e.getMessage());
        }
    }

    /**
     * A single unpaged read, like the statistics call.
     */
    public static void getTotalCommissions(String token, BackendCallBack callback) {
        try {
            Loader.loadGet(GET_TOTAL_COMMISSIONS, token, new Loader.ApiCallback() {
                @Override
                public void onSuccess(int code, String body) {
                    callback.onSuccess(code, body);
                }

                @Override
                public void onFailure(IOException e) {
                    callback.onFailure(e.getMessage());
                }
            });
        } catch (Exception e) {
            callback.onFailure(e.getMessage());
        }
    }


    public static void getPromoFilleuls(Integer page,String token, BackendCallBack callback){
        try{
            // Unlike the other paged reads, a null page is checked first and treated like 0, so
            // both give page=1 instead of failing.
            String url = String.format(GET_PROMO_FILLEULS,page==null || page==0 ? 1:page);
            System.out.println("URL: "+ url);
            Loader.loadGet(url, token, new Loader.ApiCallback() {
                @Override
                public void onSuccess(int code, String body) {
                    callback.onSuccess(code,body);
                }

                @Override
                public void onFailure(IOException e) {
                    callback.onFailure(e.getMessage());
                }
            });
        }catch(Exception e){
            callback.onFailure(e.getMessage());
        }
    }


    public static void generateReferralCode(String token, BackendCallBack callback){
        try{
            JSONObject data = new JSONObject();
            // The request carries an empty JSON object as its body.
            Loader.loadJson(data.toString(), GENERATE_REFERRAL_CODE, token, new Loader.ApiCallback() {
                @Override
                public void onSuccess(int code, String body) {
                    callback.onSuccess(code,body);
                }

                @Override
                public void onFailure(IOException e) {
                    callback.onFailure(e.getMessage());
                }
            });
        }catch(Exception e){
            callback.onFailure(e.getMessage());
        }
    }
    
    /**
     * Builds a snake_case body holding the phone number, the amount as a JSON number and the OTP,
     * then sends it with the caller's token.
     */
    public static void processMoovMoneyPayment(String phoneNumber, double amount, String otpCode,String token, BackendCallBack callback){
        try{
            JSONObject data= new JSONObject();
            data.put("phone_number",phoneNumber);
            data.put("amount",amount);
            data.put("otp_code",otpCode);

            Loader.loadJson(data.toString(), MOOV_MONEY_PAYMENT, token, new Loader.ApiCallback() {
                @Override
                public void onSuccess(int code, String body) {
                    callback.onSuccess(code, body);
                    // The callback runs first, so if it throws, the two log lines are skipped.
                    Log.d("API_RESPONSE", "Code: " + code);
                    Log.d("API_RESPONSE", "Body: " + body);
                }

                @Override
                public void onFailure(IOException e) {
                    callback.onFailure(e.getMessage());
                    // The same ordering applies on failure: the callback runs before the error is
                    // logged.
                    Log.e("API_ERROR", "Error: " + e.getMessage());
                }
            });
        }catch(Exception e){
            callback.onFailure(e.getMessage());
        }
    }
}
