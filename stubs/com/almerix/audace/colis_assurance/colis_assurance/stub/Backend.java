/*
 * snapToRoads here returns each requested coordinate unchanged, and its interpolated points lie on
 * straight lines between them, unlike Google Roads, which moves points onto the road network. Its
 * snapped points also carry no placeId, which Google Roads adds to each point.
 */
package com.almerix.audace.colis_assurance.colis_assurance.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the app's backend (Apis.BASE_URL, Apis.BASE_URL_STORAGE) with its SMS gateway, for
 * the Moov Money gateway that backend calls, and for Google Roads' snapToRoads. A small HTTP server
 * (JDK com.sun.net.httpserver, org.json) on 127.0.0.1 and a free port; users, OTP codes,
 * deliveries, pictures, wallets, operations, filleuls and referral codes live in memory and every
 * answer is computed from them, in the JSON shape the app's callers read.
 *
 * What a real server would send by SMS (OTP codes, a new filleul's password) is printed on
 * System.out and readable through lastCodeSentTo / passwordOf. The Moov Money gateway always
 * answers unpaid; only test code may hand in a gateway that pays, through setMoovMoneyGateway.
 *
 * Rules chosen where the app implies none:
 * - Routes: /api/v1/... (baseUrl), pictures under /storage/ (storageUrl). An unknown route or
 *   method answers 404 (405 means a disabled account to the app). /v1/snapToRoads (roadsUrl) has
 *   its own plain socket on another port: OkHttp sends the path's "|" unescaped and the JDK
 *   HttpServer refuses such a request line.
 * - Auth: "Authorization: Bearer token"; unknown or missing token 401, disabled account 405, both
 *   with {success:false, status:false, message}. One token per user, kept for its lifetime.
 * - otp/verify and otp/verify/endcourse both dispatch on typeVerification (1 needs no token).
 * - OTP codes: 6 digits, one valid code per phone (the last one sent), used once, no expiry.
 * - otp/create refuses a number that is not +226 and 8 digits. Code 1 creates an unknown number as
 *   "ordinaire" (1); a known referral code (case ignored) given then makes it a promo filleul of the
 *   code's owner; an unknown one is ignored (the app keeps a typed code until an OTP check, so a
 *   refusal would lock the login). Known users keep their state.
 * - A filleul is a user with a sponsor: premium_state 2 or 5 (made by add/user, only for a sponsor
 *   of role 3 or 4) is a filleul, premium_state 1 is a promo filleul (made by a referral code).
 *   add/user gives the filleul the sponsor's company name and an 8-character password (sent by SMS).
 * - Wallet: initial_balance = sum of deposits (operation type 1), current_caution = deposits minus
 *   withdrawals (type 2). A livreur_filleule (2) works on its sponsor's wallet (finance, caution).
 * - Deposit rule (package): for roles 1, 2 and 3 a parcel value above the wallet's current caution
 *   is refused; the caution is not locked or debited by deliveries. Value below 500 is refused.
 * - A delivery is handled (begin/end/cancel) by its owner or the owner's sponsor. Storing it sends
 *   the begin code to the sender; code 2 (statut 0 -> 1) then sends the end code to the recipient;
 *   code 3 (1 -> 2) records the end position; package/cancelcourse sends a code to the sender of one
 *   of the caller's waiting/running deliveries and code 4 (0 or 1 -> 3) cancels.
 * - Lists: newest first, 20 per page. package/list = statut 0 and 1, historique = 2 and 3,
 *   package/list/filleule/{id} = all of that filleul's deliveries. Dates are whole seconds
 *   (".000000Z"), so the app's 6-digit fraction parse shifts nothing.
 * - Statistics: done deliveries (statut 2) of the caller and its filleuls (2/5), by creation date in
 *   UTC; sales = sum of parcel values.
 * - Commission: 100 FCFA per done delivery of a promo filleul.
 * - generate-referral-code: 5 characters from A-Z/2-9 (no I, O, 0, 1); an existing code is returned.
 * - Moov Money: amount >= 1000 and a +226 number required; unpaid answers 402; a paid one adds a
 *   deposit.
 * - snapToRoads: needs a non-empty key (else 403); each segment is cut into steps of about 100 m
 *   (1 to 100 steps) when interpolate=true.
 */
public final class Backend {

    private static final int ORDINAIRE = 1, LIVREUR_FILLEULE = 2, SUPER = 3, ECOMMERCANT = 4, ECOMMERCANT_FILLEULE = 5;
    private static final int PAGE_SIZE = 20;
    private static final int COMMISSION_PAR_LIVRAISON = 100;
    private static final Pattern PHONE = Pattern.compile("\\+226\\d{8}");
    private static final Pattern FILLEULE_LIST = Pattern.compile("package/list/filleule/(\\d+)");
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static Backend running;

    private final HttpServer server;
    private final ServerSocket roads;
    private final String root;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> pendingCodes = new HashMap<>();
    private final Map<String, String> sentCodes = new HashMap<>();
    private final Map<Integer, Delivery> deliveries = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private int nextUserId = 1, nextDeliveryId = 1, nextOperationId = 1, nextFileId = 1;
    /** The Moov Money gateway: whether a payment request is confirmed. */
    public interface MoovMoneyGateway {
        boolean confirms(String phone, double amount, String otpCode);
    }

    private volatile MoovMoneyGateway moovMoneyGateway = (phone, amount, otpCode) -> false;

    private static final class User {
        int id, premium;
        String phone, name = "", lastName = "", companyName = "", photo, token, password, referralCode, fcmToken, createdAt;
        double startingPrice;
        boolean disabled;
        User sponsor;
        final List<Operation> operations = new ArrayList<>();
    }

    private static final class Operation {
        int id, type;
        double amount;
        String date;
    }

    private static final class Delivery {
        int id, statut, value;
        User owner;
        String date, code, senderName, senderLastName, senderPhone, recipientPhone, title, description, picture1, picture2;
        Double startLat, startLng, endLat, endLng;
    }

    private static final class Reply {
        final int code;
        final byte[] body;
        final String type;

        Reply(int code, byte[] body, String type) {
            this.code = code;
            this.body = body;
            this.type = type;
        }
    }

    private Backend() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        root = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-backend");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        roads = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::serveRoads, "stub-roads");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Starts the backend once per JVM (later calls return the same one, since Apis builds its
     * endpoint strings once) and points the settings colis.api.url, colis.storage.url and
     * roads.api.url at it.
     */
    public static synchronized Backend start() {
        if (running == null) {
            try {
                running = new Backend();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            System.setProperty("colis.api.url", running.baseUrl());
            System.setProperty("colis.storage.url", running.storageUrl());
            System.setProperty("roads.api.url", running.roadsUrl());
            System.out.println("[backend] " + running.baseUrl());
        }
        return running;
    }

    public String baseUrl() {
        return root + "api/v1/";
    }

    public String storageUrl() {
        return root + "storage/";
    }

    public String roadsUrl() {
        return "http://127.0.0.1:" + roads.getLocalPort() + "/v1/snapToRoads";
    }

    // --- Pour les tests ---

    /** Only test code calls this; the gateway of this stand-in never confirms a payment. */
    public void setMoovMoneyGateway(MoovMoneyGateway gateway) {
        moovMoneyGateway = gateway;
    }

    /** The last OTP code sent by SMS to this phone (+226...), or null. */
    public synchronized String lastCodeSentTo(String phone) {
        return sentCodes.get(phone);
    }

    /** The password sent by SMS to a filleul made by add/user, or null. */
    public synchronized String passwordOf(String phone) {
        User u = users.get(phone);
        return u == null ? null : u.password;
    }

    /** Creates (or updates) a user with this role and current caution; returns its token. */
    public String seedUser(String phone, int premiumState, double caution) {
        return seedUser(phone, premiumState, caution, null);
    }

    /** Same, with a sponsor (already known): a filleul for roles 2/5, a promo filleul for role 1. */
    public synchronized String seedUser(String phone, int premiumState, double caution, String sponsorPhone) {
        User u = users.containsKey(phone) ? users.get(phone) : newUser(phone, premiumState);
        u.premium = premiumState;
        if (u.name.isEmpty()) {
            u.name = "Nom" + u.id;
            u.lastName = "Prenom" + u.id;
            u.companyName = "Entreprise" + u.id;
        }
        if (sponsorPhone != null) {
            u.sponsor = users.get(sponsorPhone);
        }
        double diff = caution - caution(u);
        if (diff != 0) {
            addOperation(u, diff > 0 ? 1 : 2, Math.abs(diff));
        }
        return u.token;
    }

    /** Adds a delivery of that owner with the given statut and parcel value; returns its id. */
    public synchronized int seedDelivery(String ownerPhone, int statut, int value) {
        Delivery d = new Delivery();
        d.id = nextDeliveryId++;
        d.owner = users.get(ownerPhone);
        d.statut = statut;
        d.value = value;
        d.date = now();
        d.code = String.format(Locale.US, "CA%05d", d.id);
        d.senderName = "Expediteur";
        d.senderLastName = "Test";
        d.senderPhone = String.format(Locale.US, "+2265%07d", d.id);
        d.recipientPhone = String.format(Locale.US, "+2266%07d", d.id);
        d.title = "Colis " + d.id;
        d.description = "";
        d.startLat = 12.3714;
        d.startLng = -1.5197;
        if (statut == 2) {
            d.endLat = 12.3800;
            d.endLng = -1.5100;
        }
        deliveries.put(d.id, d);
        return d.id;
    }

    public synchronized void setDisabled(String phone, boolean disabled) {
        users.get(phone).disabled = disabled;
    }

    /** The delivery's statut on the server (0 waiting, 1 running, 2 done, 3 cancelled), or -1. */
    public synchronized int statutOf(int deliveryId) {
        Delivery d = deliveries.get(deliveryId);
        return d == null ? -1 : d.statut;
    }

    /** This user's referral code, generated when it has none. */
    public synchronized String referralCodeOf(String phone) {
        return referralCode(users.get(phone));
    }

    // --- HTTP ---

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/storage/") && method.equals("GET")) {
                reply = file(path.substring("/storage/".length()));
            } else if (path.startsWith("/api/v1/")) {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                synchronized (this) {
                    reply = api(method, path.substring("/api/v1/".length()), query, body, auth);
                }
            } else {
                reply = json(404, fail("Route introuvable"));
            }
        } catch (JSONException | IllegalArgumentException e) {
            reply = error(400, "Requête invalide : " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            reply = error(500, "Erreur serveur");
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply api(String method, String route, Map<String, String> query, String body, String auth) throws JSONException {
        boolean post = method.equals("POST"), get = method.equals("GET");
        JSONObject in = post && !body.trim().isEmpty() ? new JSONObject(body) : new JSONObject();
        boolean otp = route.equals("otp/verify") || route.equals("otp/verify/endcourse");

        if (post && route.equals("otp/create")) return otpCreate(in);
        if (post && otp && in.optInt("typeVerification") == 1) return otpLogin(in);
        if (post && route.equals("login")) return login(in);

        User u = userByToken(auth);
        if (u == null) return json(401, fail("Non authentifié"));
        if (u.disabled) return json(405, fail("Votre compte a été désactivé"));

        int page = Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
        Matcher filleule = FILLEULE_LIST.matcher(route);
        if (post && otp) return courseOtp(u, in);
        if (post && route.equals("package")) return storePackage(u, in);
        if (post && route.equals("package/cancelcourse")) return cancelCourse(u, in);
        if (get && route.equals("package/list")) return deliveryList(u, page, 0, 1);
        if (get && route.equals("package/list/historique")) return deliveryList(u, page, 2, 3);
        if (get && filleule.matches()) return filleulDeliveries(u, Integer.parseInt(filleule.group(1)), page);
        if (get && route.equals("statistics/all")) return statistics(u);
        if (get && route.equals("finance")) return finance(u, page);
        if (post && route.equals("payment/moovmoney")) return moovMoney(u, in);
        if (post && route.equals("add/user")) return addUser(u, in);
        if (get && route.equals("filleuls")) return filleuls(u);
        if (get && route.equals("promo-filleuls-commissions")) return promoFilleuls(u, page);
        if (get && route.equals("total-commissions")) return totalCommissions(u);
        if (post && route.equals("generate-referral-code")) return generateReferralCode(u);
        if (post && route.equals("updateprofile")) return updateProfile(u, in);
        return json(404, fail("Route introuvable"));
    }

    // --- Connexion ---

    private Reply otpCreate(JSONObject in) throws JSONException {
        String phone = in.optString("phoneNumber");
        if (!PHONE.matcher(phone).matches()) return json(422, fail("Numéro de téléphone invalide"));
        sendCode(phone, "code de connexion");
        return json(200, success("Code OTP envoyé"));
    }

    private Reply otpLogin(JSONObject in) throws JSONException {
        String phone = in.optString("phoneNumber");
        if (!PHONE.matcher(phone).matches()) return json(422, fail("Numéro de téléphone invalide"));
        if (!checkCode(phone, in.optString("otpCode"))) return json(400, fail("Code OTP invalide"));
        User u = users.get(phone);
        if (u == null) {
            u = newUser(phone, ORDINAIRE);
            User sponsor = userByReferral(in.optString("referral_code"));
            if (sponsor != null && sponsor != u) {
                u.sponsor = sponsor;
            }
        }
        if (u.disabled) return json(405, fail("Votre compte a été désactivé"));
        JSONObject o = userJson(u);
        o.put("success", true).put("message", "Connexion réussie").put("token", u.token);
        return json(200, o);
    }

    private Reply login(JSONObject in) throws JSONException {
        User u = users.get(in.optString("tel"));
        if (u == null || u.password == null || !u.password.equals(in.optString("password"))) {
            return json(401, fail("Numéro ou mot de passe incorrect"));
        }
        if (u.disabled) return json(405, fail("Votre compte a été désactivé"));
        u.fcmToken = in.optString("fcmToken");
        JSONObject data = new JSONObject().put("token", u.token).put("user", userJson(u));
        return json(200, success("Connexion réussie").put("data", data));
    }

    // --- Livraisons ---

    private Reply storePackage(User u, JSONObject in) throws JSONException {
        JSONObject exp = in.optJSONObject("expediteur"), dest = in.optJSONObject("destinataire");
        JSONObject colis = in.optJSONObject("colis"), debut = in.optJSONObject("adresseDebut");
        if (exp == null || dest == null || colis == null) return invalid("Données de livraison incomplètes");
        String sender = exp.optString("phone"), recipient = dest.optString("phone");
        if (!PHONE.matcher(sender).matches()) return invalid("Numéro de l'expéditeur invalide");
        if (!PHONE.matcher(recipient).matches()) return invalid("Numéro du destinataire invalide");
        if (sender.equals(recipient)) return invalid("Le numéro du destinataire et de l'expediteur doivent être différents");
        String title = colis.optString("title").trim();
        if (title.isEmpty()) return invalid("Le titre du colis est requis");
        int value = colis.optInt("value");
        if (value < 500) return invalid("La valeur doit être supérieure ou égale à 500 FCFA");
        if ((u.premium == ORDINAIRE || u.premium == LIVREUR_FILLEULE || u.premium == SUPER)
                && value > caution(walletOwner(u))) {
            return invalid("Caution insuffisante");
        }
        byte[] picture1, picture2;
        try {
            picture1 = decodePicture(string(colis, "picture1"));
            picture2 = decodePicture(string(colis, "picture2"));
        } catch (IllegalArgumentException e) {
            return invalid("Image invalide");
        }

        Delivery d = new Delivery();
        d.id = nextDeliveryId++;
        d.owner = u;
        d.statut = 0;
        d.date = now();
        d.code = String.format(Locale.US, "CA%05d", d.id);
        d.senderName = exp.optString("name");
        d.senderLastName = exp.optString("lastName");
        d.senderPhone = sender;
        d.recipientPhone = recipient;
        d.title = title;
        d.description = colis.optString("description");
        d.value = value;
        d.picture1 = storeFile("livraisons/" + d.id + "_1.jpg", picture1);
        d.picture2 = storeFile("livraisons/" + d.id + "_2.jpg", picture2);
        if (debut != null) {
            d.startLat = debut.optDouble("lat", 0);
            d.startLng = debut.optDouble("longitude", 0);
        }
        deliveries.put(d.id, d);
        sendCode(sender, "code de début de la livraison " + d.code);
        JSONObject data = new JSONObject().put("livraison", deliveryJson(d));
        return json(200, success("Livraison enregistrée").put("data", data));
    }

    private Reply cancelCourse(User u, JSONObject in) throws JSONException {
        String phone = in.optString("phone");
        for (Delivery d : deliveries.values()) {
            if (canHandle(u, d) && phone.equals(d.senderPhone) && (d.statut == 0 || d.statut == 1)) {
                sendCode(phone, "code d'annulation de la livraison " + d.code);
                return json(200, success("Code d'annulation envoyé à l'expéditeur"));
            }
        }
        return json(404, fail("Aucune livraison à annuler pour ce numéro"));
    }

    private Reply courseOtp(User u, JSONObject in) throws JSONException {
        int type = in.optInt("typeVerification");
        Delivery d = deliveries.get(in.optInt("idLivraison"));
        if (d == null || !canHandle(u, d)) return json(404, fail("Livraison introuvable"));
        String phone;
        if (type == 2 && d.statut == 0) {
            phone = d.senderPhone;
        } else if (type == 3 && d.statut == 1) {
            phone = d.recipientPhone;
        } else if (type == 4 && (d.statut == 0 || d.statut == 1)) {
            phone = d.senderPhone;
        } else {
            return json(409, fail("Opération impossible pour cette livraison"));
        }
        if (!checkCode(phone, in.optString("otpCode"))) return json(400, fail("Code OTP invalide"));
        String message;
        if (type == 2) {
            d.statut = 1;
            sendCode(d.recipientPhone, "code de fin de la livraison " + d.code);
            message = "Livraison débutée";
        } else if (type == 3) {
            d.statut = 2;
            d.endLat = in.optDouble("latitude", 0);
            d.endLng = in.optDouble("longitude", 0);
            message = "Livraison terminée";
        } else {
            d.statut = 3;
            message = "Livraison annulée";
        }
        JSONObject data = new JSONObject().put("livraison", deliveryJson(d));
        return json(200, success(message).put("data", data));
    }

    private Reply deliveryList(User u, int page, int statut1, int statut2) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        for (Delivery d : newestFirst()) {
            if (d.owner == u && (d.statut == statut1 || d.statut == statut2)) items.add(deliveryJson(d));
        }
        return json(200, success("Liste des livraisons").put("data", paged("livraisons", items, page)));
    }

    private Reply filleulDeliveries(User u, int filleulId, int page) throws JSONException {
        User f = userById(filleulId);
        if (f == null || f.sponsor != u) return json(404, fail("Filleul introuvable"));
        List<JSONObject> items = new ArrayList<>();
        for (Delivery d : newestFirst()) {
            if (d.owner == f) items.add(deliveryJson(d));
        }
        return json(200, success("Liste des livraisons").put("data", paged("livraisons", items, page)));
    }

    private Reply statistics(User u) throws JSONException {
        Date nowDate = new Date();
        String today = utc("yyyy-MM-dd", nowDate), month = utc("yyyy-MM", nowDate), year = utc("yyyy", nowDate);
        int dailySales = 0, dailyCount = 0, monthlySales = 0, monthlyCount = 0;
        int[] perMonth = new int[12];
        for (Delivery d : deliveries.values()) {
            boolean mine = d.owner == u || (d.owner != null && d.owner.sponsor == u
                    && (d.owner.premium == LIVREUR_FILLEULE || d.owner.premium == ECOMMERCANT_FILLEULE));
            if (!mine || d.statut != 2) continue;
            if (d.date.startsWith(today)) {
                dailySales += d.value;
                dailyCount++;
            }
            if (d.date.startsWith(month)) {
                monthlySales += d.value;
                monthlyCount++;
            }
            if (d.date.startsWith(year)) {
                perMonth[Integer.parseInt(d.date.substring(5, 7)) - 1]++;
            }
        }
        JSONObject months = new JSONObject();
        for (int i = 0; i < 12; i++) months.put(String.valueOf(i), perMonth[i]);
        JSONObject o = success("Statistiques");
        o.put("daily_statistics", new JSONObject().put("date", today).put("daily_sales", dailySales)
                .put("daily_deliveries_count", dailyCount));
        o.put("monthly_statistics", new JSONObject().put("month", month).put("monthly_sales", monthlySales)
                .put("monthly_deliveries_count", monthlyCount));
        o.put("yearly_statistics", new JSONObject().put("year", year).put("deliveries_per_month", months));
        return json(200, o);
    }

    // --- Finances ---

    private Reply finance(User u, int page) throws JSONException {
        User w = walletOwner(u);
        List<Operation> ops = new ArrayList<>(w.operations);
        Collections.reverse(ops);
        int total = ops.size(), last = Math.max(1, (total + PAGE_SIZE - 1) / PAGE_SIZE);
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(total, page * PAGE_SIZE); i++) {
            data.put(operationJson(ops.get(i)));
        }
        JSONObject transactions = new JSONObject().put("current_page", page).put("data", data)
                .put("last_page", last).put("per_page", PAGE_SIZE).put("total", total);
        JSONObject body = new JSONObject().put("wallet", walletJson(w)).put("transactions", transactions);
        return json(200, success("Finances").put("data", body));
    }

    private Reply moovMoney(User u, JSONObject in) throws JSONException {
        String phone = in.optString("phone_number");
        double amount = in.optDouble("amount", 0);
        if (!PHONE.matcher(phone).matches()) return json(422, fail("Numéro Moov Money invalide"));
        if (amount < 1000) return json(422, fail("Le montant minimum est de 1000 F CFA."));
        if (in.optString("otp_code").trim().isEmpty()) return json(422, fail("Le code OTP Moov Money est requis"));
        if (!moovMoneyGateway.confirms(phone, amount, in.optString("otp_code"))) {
            System.out.println("[moov money] " + phone + " " + amount + " F CFA : non payé");
            return json(402, fail("Paiement non abouti : la transaction Moov Money n'a pas été confirmée"));
        }
        User w = walletOwner(u);
        Operation op = addOperation(w, 1, amount);
        JSONObject data = new JSONObject().put("wallet", walletJson(w)).put("transaction", operationJson(op));
        return json(200, success("Dépôt de caution effectué").put("data", data));
    }

    // --- Parrainage ---

    private Reply addUser(User u, JSONObject in) throws JSONException {
        if (u.premium != SUPER && u.premium != ECOMMERCANT) return json(403, fail("Vous ne pouvez pas ajouter de filleul"));
        String tel = in.optString("tel");
        if (!PHONE.matcher(tel).matches()) return json(422, fail("Numéro de téléphone invalide"));
        if (users.containsKey(tel)) return json(409, fail("Ce numéro est déjà inscrit"));
        User f = newUser(tel, u.premium == SUPER ? LIVREUR_FILLEULE : ECOMMERCANT_FILLEULE);
        f.sponsor = u;
        f.companyName = u.companyName;
        StringBuilder pw = new StringBuilder();
        for (int i = 0; i < 8; i++) pw.append(CODE_CHARS.charAt(RANDOM.nextInt(CODE_CHARS.length())));
        f.password = pw.toString();
        System.out.println("[SMS -> " + tel + "] mot de passe : " + f.password);
        return json(200, success("Filleul ajouté").put("data", new JSONObject().put("filleul", filleulJson(f))));
    }

    private Reply filleuls(User u) throws JSONException {
        JSONArray list = new JSONArray();
        for (User f : users.values()) {
            if (f.sponsor == u && (f.premium == LIVREUR_FILLEULE || f.premium == ECOMMERCANT_FILLEULE)) {
                list.put(filleulJson(f));
            }
        }
        JSONObject data = new JSONObject().put("filleuls", list).put("total", list.length());
        return json(200, success("Liste des filleuls").put("data", data));
    }

    private Reply promoFilleuls(User u, int page) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        for (User f : users.values()) {
            if (f.sponsor == u && f.premium == ORDINAIRE) {
                int done = doneDeliveries(f);
                items.add(new JSONObject().put("id", f.id).put("name", f.name).put("lastName", f.lastName)
                        .put("tel", f.phone).put("courses_realisees", done)
                        .put("commissions_rapportees_par_ce_filleul", done * COMMISSION_PAR_LIVRAISON)
                        .put("joined_at", f.createdAt));
            }
        }
        JSONObject data = paged("promo_filleuls", items, page).put("total_promo_filleuls", items.size());
        return json(200, success("Filleuls promo").put("data", data));
    }

    private Reply totalCommissions(User u) throws JSONException {
        int total = 0;
        for (User f : users.values()) {
            if (f.sponsor == u && f.premium == ORDINAIRE) total += doneDeliveries(f) * COMMISSION_PAR_LIVRAISON;
        }
        return json(200, success("Total des commissions")
                .put("data", new JSONObject().put("total_commissions", total)));
    }

    private Reply generateReferralCode(User u) throws JSONException {
        boolean existing = u.referralCode != null;
        JSONObject o = success(existing ? "Votre code de parrainage" : "Code de parrainage généré");
        return json(200, o.put("referral_code", referralCode(u)));
    }

    // --- Profil ---

    private Reply updateProfile(User u, JSONObject in) throws JSONException {
        String name = in.optString("name").trim(), lastName = in.optString("lastName").trim();
        if (name.isEmpty() || lastName.isEmpty()) return json(422, fail("Le nom et le prénom sont requis"));
        byte[] photo;
        try {
            photo = decodePicture(string(in, "photo_base64"));
        } catch (IllegalArgumentException e) {
            return json(422, fail("Image invalide"));
        }
        u.name = name;
        u.lastName = lastName;
        u.companyName = in.optString("companyName");
        u.startingPrice = in.optDouble("starting_price", u.startingPrice);
        if (photo != null) {
            u.photo = storeFile("profiles/" + u.id + "_" + nextFileId++ + ".jpg", photo);
        }
        return json(200, success("Profil mis à jour").put("data", userJson(u)));
    }

    // --- Stockage et Roads ---

    private Reply file(String path) throws JSONException {
        byte[] bytes;
        synchronized (this) {
            bytes = files.get(path);
        }
        if (bytes == null) return json(404, fail("Fichier introuvable"));
        boolean png = bytes.length > 3 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
        return new Reply(200, bytes, png ? "image/png" : "image/jpeg");
    }

    private void serveRoads() {
        while (true) {
            try (Socket s = roads.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                String[] line = String.valueOf(in.readLine()).split(" ");
                for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) {
                    // en-têtes ignorés
                }
                Reply r;
                if (line.length == 3 && line[0].equals("GET") && line[1].startsWith("/v1/snapToRoads")) {
                    int q = line[1].indexOf('?');
                    r = snapToRoads(query(q < 0 ? null : line[1].substring(q + 1)));
                } else {
                    r = error(404, "Route introuvable");
                }
                OutputStream out = s.getOutputStream();
                out.write(("HTTP/1.1 " + r.code + (r.code == 200 ? " OK" : " Error") + "\r\nContent-Type: " + r.type
                        + "\r\nContent-Length: " + r.body.length + "\r\nConnection: close\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                out.write(r.body);
                out.flush();
            } catch (Exception e) {
                if (roads.isClosed()) return;
            }
        }
    }

    /**
     * No limit is set on the number of path points; Google Roads refuses a path of more than 100
     * points.
     */
    private Reply snapToRoads(Map<String, String> query) throws JSONException {
        String key = query.get("key");
        if (key == null || key.trim().isEmpty() || key.equals("null")) {
            return googleError(403, "The request is missing a valid API key.", "PERMISSION_DENIED");
        }
        List<double[]> points = new ArrayList<>();
        try {
            for (String p : query.getOrDefault("path", "").split("\\|")) {
                String[] ll = p.split(",");
                double lat = Double.parseDouble(ll[0].trim()), lng = Double.parseDouble(ll[1].trim());
                if (ll.length != 2 || Math.abs(lat) > 90 || Math.abs(lng) > 180) throw new IllegalArgumentException(p);
                points.add(new double[]{lat, lng});
            }
        } catch (RuntimeException e) {
            return googleError(400, "Invalid request. Invalid 'path' parameter.", "INVALID_ARGUMENT");
        }
        boolean interpolate = "true".equals(query.get("interpolate"));
        JSONArray snapped = new JSONArray();
        for (int i = 0; i < points.size(); i++) {
            double[] a = points.get(i);
            snapped.put(new JSONObject().put("location", location(a[0], a[1])).put("originalIndex", i));
            if (interpolate && i + 1 < points.size()) {
                double[] b = points.get(i + 1);
                int steps = (int) Math.max(1, Math.min(100, Math.ceil(meters(a, b) / 100)));
                for (int s = 1; s < steps; s++) {
                    double t = (double) s / steps;
                    snapped.put(new JSONObject().put("location",
                            location(a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t)));
                }
            }
        }
        return json(200, new JSONObject().put("snappedPoints", snapped));
    }

    private static JSONObject location(double lat, double lng) throws JSONException {
        return new JSONObject().put("latitude", lat).put("longitude", lng);
    }

    private static double meters(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a[0]))
                * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static Reply googleError(int code, String message, String status) throws JSONException {
        JSONObject error = new JSONObject().put("code", code).put("message", message).put("status", status);
        return json(code, new JSONObject().put("error", error));
    }

    // --- Etat ---

    private User newUser(String phone, int premium) {
        User u = new User();
        u.id = nextUserId++;
        u.phone = phone;
        u.premium = premium;
        u.createdAt = now();
        byte[] t = new byte[20];
        RANDOM.nextBytes(t);
        StringBuilder token = new StringBuilder();
        for (byte b : t) token.append(String.format("%02x", b));
        u.token = token.toString();
        users.put(phone, u);
        return u;
    }

    private User userByToken(String auth) {
        if (auth == null || !auth.startsWith("Bearer ")) return null;
        String token = auth.substring("Bearer ".length()).trim();
        for (User u : users.values()) {
            if (u.token.equals(token)) return u;
        }
        return null;
    }

    private User userById(int id) {
        for (User u : users.values()) {
            if (u.id == id) return u;
        }
        return null;
    }

    private User userByReferral(String code) {
        if (code == null || code.trim().isEmpty()) return null;
        for (User u : users.values()) {
            if (code.trim().equalsIgnoreCase(u.referralCode)) return u;
        }
        return null;
    }

    private String referralCode(User u) {
        while (u.referralCode == null) {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 5; i++) code.append(CODE_CHARS.charAt(RANDOM.nextInt(CODE_CHARS.length())));
            if (userByReferral(code.toString()) == null) u.referralCode = code.toString();
        }
        return u.referralCode;
    }

    private static User walletOwner(User u) {
        return u.premium == LIVREUR_FILLEULE && u.sponsor != null ? u.sponsor : u;
    }

    private static double deposits(User u) {
        double sum = 0;
        for (Operation op : u.operations) {
            if (op.type == 1) sum += op.amount;
        }
        return sum;
    }

    private static double caution(User u) {
        double sum = 0;
        for (Operation op : u.operations) sum += op.type == 1 ? op.amount : -op.amount;
        return sum;
    }

    private Operation addOperation(User u, int type, double amount) {
        Operation op = new Operation();
        op.id = nextOperationId++;
        op.type = type;
        op.amount = amount;
        op.date = now();
        u.operations.add(op);
        return op;
    }

    private static boolean canHandle(User u, Delivery d) {
        return d.owner == u || (d.owner != null && d.owner.sponsor == u);
    }

    private int doneDeliveries(User u) {
        int n = 0;
        for (Delivery d : deliveries.values()) {
            if (d.owner == u && d.statut == 2) n++;
        }
        return n;
    }

    private List<Delivery> newestFirst() {
        List<Delivery> list = new ArrayList<>(deliveries.values());
        Collections.reverse(list);
        return list;
    }

    private String sendCode(String phone, String why) {
        String code = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
        pendingCodes.put(phone, code);
        sentCodes.put(phone, code);
        System.out.println("[SMS -> " + phone + "] " + why + " : " + code);
        return code;
    }

    private boolean checkCode(String phone, String code) {
        if (code == null || !code.equals(pendingCodes.get(phone))) return false;
        pendingCodes.remove(phone);
        return true;
    }

    private static byte[] decodePicture(String base64) {
        if (base64 == null || base64.isEmpty()) return null;
        int comma = base64.indexOf(',');
        String data = base64.startsWith("data:") && comma > 0 ? base64.substring(comma + 1) : base64;
        byte[] bytes = Base64.getMimeDecoder().decode(data);
        if (bytes.length == 0) throw new IllegalArgumentException("image vide");
        return bytes;
    }

    private String storeFile(String path, byte[] bytes) {
        if (bytes == null) return null;
        files.put(path, bytes);
        return path;
    }

    // --- JSON ---

    private JSONObject userJson(User u) throws JSONException {
        return new JSONObject().put("id", u.id).put("name", u.name).put("lastName", u.lastName)
                .put("companyName", u.companyName).put("tel", u.phone).put("phone", u.phone)
                .put("premium_state", u.premium).put("current_caution", caution(walletOwner(u)))
                .put("starting_price", u.startingPrice)
                .put("profile_picture_url", u.photo == null ? "" : storageUrl() + u.photo);
    }

    private JSONObject filleulJson(User f) throws JSONException {
        return new JSONObject().put("id", f.id).put("name", f.name).put("lastName", f.lastName)
                .put("tel", f.phone).put("premium_state", f.premium)
                .put("courses_realisees", doneDeliveries(f)).put("created_at", f.createdAt);
    }

    private static JSONObject walletJson(User w) throws JSONException {
        return new JSONObject().put("initial_balance", deposits(w)).put("current_caution", caution(w));
    }

    private static JSONObject operationJson(Operation op) throws JSONException {
        return new JSONObject().put("id", op.id).put("amount", op.amount).put("type", op.type).put("date", op.date);
    }

    private static JSONObject deliveryJson(Delivery d) throws JSONException {
        JSONObject colis = new JSONObject().put("title", d.title).put("description", d.description)
                .put("code", d.code).put("value", d.value).put("picture1", d.picture1).put("picture2", d.picture2);
        JSONObject o = new JSONObject().put("id", d.id).put("statut", d.statut).put("date", d.date).put("code", d.code)
                .put("expediteur", new JSONObject().put("name", d.senderName).put("lastName", d.senderLastName)
                        .put("phone", d.senderPhone))
                .put("destinataire", new JSONObject().put("phone", d.recipientPhone))
                .put("colis", colis);
        if (d.startLat != null) o.put("adresseDebut", new JSONObject().put("longitude", d.startLng).put("lat", d.startLat));
        if (d.endLat != null) o.put("adresseFin", new JSONObject().put("longitude", d.endLng).put("lat", d.endLat));
        return o;
    }

    private static JSONObject paged(String key, List<JSONObject> items, int page) throws JSONException {
        int total = items.size(), last = Math.max(1, (total + PAGE_SIZE - 1) / PAGE_SIZE);
        JSONArray array = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(total, page * PAGE_SIZE); i++) array.put(items.get(i));
        JSONObject pagination = new JSONObject().put("current_page", page).put("last_page", last)
                .put("per_page", PAGE_SIZE).put("total", total);
        return new JSONObject().put(key, array).put("pagination", pagination);
    }

    private static String string(JSONObject o, String key) {
        return o.has(key) && !o.isNull(key) ? o.optString(key) : null;
    }

    private static JSONObject success(String message) throws JSONException {
        return new JSONObject().put("success", true).put("status", true).put("message", message);
    }

    private static JSONObject fail(String message) throws JSONException {
        return new JSONObject().put("success", false).put("status", false).put("message", message);
    }

    private static Reply invalid(String message) throws JSONException {
        return json(422, fail(message).put("errors", message));
    }

    private static Reply error(int code, String message) {
        String body = "{\"success\":false,\"status\":false,\"message\":" + JSONObject.quote(message) + "}";
        return new Reply(code, body.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static Reply json(int code, JSONObject o) {
        return new Reply(code, o.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static String now() {
        return utc("yyyy-MM-dd'T'HH:mm:ss'.000000Z'", new Date());
    }

    private static String utc(String pattern, Date date) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                q.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
