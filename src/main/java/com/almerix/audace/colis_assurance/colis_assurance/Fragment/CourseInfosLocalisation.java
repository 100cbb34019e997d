/*
 * Shows where one delivery, passed in as a serialized Livraison argument, starts and ends. A user
 * whose stored role is exactly "super" gets a map, and any other user gets the reverse-geocoded
 * start and end addresses plus their coordinates. On the map, status 1 places only a start marker,
 * while statuses 2 and 3 place both markers, fit the camera, toast the straight-line distance, and
 * draw a road-snapped polyline. That polyline comes from a Room cache keyed by the delivery id, or
 * else from the snap-to-roads web service, whose result is then written to the cache. Geocoding,
 * database and HTTP work run on background threads, and results reach the views through
 * runOnUiThread or View.post.
 */
package com.almerix.audace.colis_assurance.colis_assurance.Fragment;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.almerix.audace.colis_assurance.colis_assurance.Models.CachedPath;
import com.almerix.audace.colis_assurance.colis_assurance.Models.Livraison;
import com.almerix.audace.colis_assurance.colis_assurance.R;
import com.almerix.audace.colis_assurance.colis_assurance.data.local.AppDatabase;
import com.almerix.audace.colis_assurance.colis_assurance.helpers.SharedPreferencesHelper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class CourseInfosLocalisation extends Fragment implements OnMapReadyCallback {
    private static final String TAG = "CourseInfosLocalisation";

    private static final String ARG_COURSE = "course";

    private Livraison livraison;

    private TextView textAdresseDepart;
    private TextView textAdresseArrivee;
    private TextView textCoordonneesDepart;
    private TextView textCoordonneesArrivee;
    private ScrollView currentContentContainer;
    private FrameLayout mapContainer;
    private GoogleMap mMap;
    private SharedPreferencesHelper currentUser;

    private Geocoder geocoder;

    /**
     * The delivery must be Serializable; onCreate reads it back from the arguments under the same
     * ARG_COURSE key.
     */
    public static Fragment newInstance(Livraison livraison) {
        CourseInfosLocalisation fragment=new CourseInfosLocalisation();

        Bundle args = new Bundle();
        args.putSerializable(ARG_COURSE, livraison);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            livraison = (Livraison) getArguments().getSerializable(ARG_COURSE);
        }
        // Both objects need an attached context, so they are built here rather than at field
        // declaration. The geocoder is later used from a worker thread in updateAddresses.
        geocoder = new Geocoder(requireContext(), Locale.getDefault());
        currentUser=new SharedPreferencesHelper(requireContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_course_infos_localisation, container, false);
        initializeViews(view);
        // Without a delivery neither view mode is chosen, and the layout stays exactly as
        // inflated.
        if (livraison != null) {
            setupConditionalView();
        }
        return view;
    }

    private void initializeViews(View view) {
        currentContentContainer = view.findViewById(R.id.current_content_container);
        mapContainer = view.findViewById(R.id.map_container);
        textAdresseDepart = view.findViewById(R.id.textAdresseDepart);
        textAdresseArrivee = view.findViewById(R.id.textAdresseArrivee);
        textCoordonneesDepart = view.findViewById(R.id.textCoordonneesDepart);
        textCoordonneesArrivee = view.findViewById(R.id.textCoordonneesArrivee);
    }

    private void setupConditionalView() {
        // The role check is an exact, case-sensitive string match, and a null role falls through
        // to the address view.
        if (currentUser.getRole() != null && currentUser.getRole().equals("super")) {
            displayMapView();
        } else {
            displayDefaultView();
        }
    }

    private void displayDefaultView() {
        mapContainer.setVisibility(View.GONE);
        currentContentContainer.setVisibility(View.VISIBLE);
        updateAddresses();
    }

    private void displayMapView() {
        currentContentContainer.setVisibility(View.GONE);
        mapContainer.setVisibility(View.VISIBLE);
        // The map is looked up in the child fragment manager under the map_container id. If no
        // SupportMapFragment is found there, only a toast is shown.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map_container);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        } else {
            Toast.makeText(getContext(), "Erreur lors du chargement de la carte.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        mMap = googleMap;
        mMap.getUiSettings().setZoomControlsEnabled(true);
        // livraison is non-null here, because the map view is only set up after the null check in
        // onCreateView.
        // A running delivery (status 1) has no end address yet: only the start is needed then.
        if (livraison.getAdresseDebut() != null && (livraison.getAdresseFin() != null || livraison.getStatut() == 1)) {
            LatLng startPoint = new LatLng(livraison.getAdresseDebut().getLat(), livraison.getAdresseDebut().getLongitude());
            // Statuses other than 1, 2 and 3 pass the null check but add no markers and show no
            // message.
            int status = livraison.getStatut();
            if (status == 1) {
                mMap.addMarker(new MarkerOptions().position(startPoint).title("Point de départ"));
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(startPoint, 15));
            } else if (status == 2 || status == 3) {
                LatLng endPoint = new LatLng(livraison.getAdresseFin().getLat(), livraison.getAdresseFin().getLongitude());
                mMap.addMarker(new MarkerOptions().position(startPoint).title("Point de départ"));
                mMap.addMarker(new MarkerOptions().position(endPoint).title("Point d'arrivée"));
                // getSnappedPath returns at once and draws the polyline later, after the camera
                // move below.
                getSnappedPath(startPoint, endPoint);
                calculateAndDisplayDistance(startPoint, endPoint);
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(startPoint);
                builder.include(endPoint);
                LatLngBounds bounds = builder.build();
                // Fits both markers on screen with a padding of 100 pixels around the bounds.
                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
            }
        } else {
            Toast.makeText(getContext(), "Données de localisation manquantes.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Measures straight-line distance on the earth's surface, not road length. For example, 2345.6
     * m gives "Distance : 2,35 km", because Locale.FRANCE uses a decimal comma, and exactly 1000 m
     * gives "Distance : 1000 mètres", because the test is strictly greater than.
     */
    private void calculateAndDisplayDistance(LatLng start, LatLng end) {
        float[] results = new float[1];
        Location.distanceBetween(start.latitude, start.longitude, end.latitude, end.longitude, results);
        float distanceInMeters = results[0];
        String distanceText;
        if (distanceInMeters > 1000) {
            distanceText = String.format(Locale.FRANCE, "Distance : %.2f km", distanceInMeters / 1000);
        } else {
            distanceText = String.format(Locale.FRANCE, "Distance : %.0f mètres", distanceInMeters);
        }
        Toast.makeText(getContext(), distanceText, Toast.LENGTH_LONG).show();
    }

    /**
     * Coordinates are written immediately on the main thread, while the address texts are filled
     * in later once the worker thread finishes. Both ends must be present, otherwise only the
     * unavailable messages are shown.
     */
    private void updateAddresses() {
        if (livraison.getAdresseDebut() != null && livraison.getAdresseFin() != null) {
            try {
                double latDepart = livraison.getAdresseDebut().getLat();
                double lonDepart = livraison.getAdresseDebut().getLongitude();
                double latArrivee = livraison.getAdresseFin().getLat();
                double lonArrivee = livraison.getAdresseFin().getLongitude();
                // The geocoder waits on the network, so both lookups run off the main thread.
                new Thread(() -> {
                    try {
                        String depart = getCompleteAddressFromLocation(latDepart, lonDepart);
                        String arrivee = getCompleteAddressFromLocation(latArrivee, lonArrivee);
                        // A single post on one TextView updates both labels together on the main
                        // thread.
                        textAdresseDepart.post(() -> {
                            textAdresseDepart.setText(depart);
                            textAdresseArrivee.setText(arrivee);
                        });
                    } catch (Exception e) {
                        textAdresseDepart.post(() -> {
                            textAdresseDepart.setText("Erreur de format des coordonnées");
                            textAdresseArrivee.setText("Erreur de format des coordonnées");
                        });
                        e.printStackTrace();
                    }
                }).start();
                textCoordonneesDepart.setText(String.format(Locale.FRANCE, "Lat: %.4f, Lng: %.4f", latDepart, lonDepart));
                textCoordonneesArrivee.setText(String.format(Locale.FRANCE, "Lat: %.4f, Lng: %.4f", latArrivee, lonArrivee));
            } catch (Exception e) {
                textAdresseDepart.setText("Erreur de format des coordonnées");
                textAdresseArrivee.setText("Erreur de format des coordonnées");
                e.printStackTrace();
            }
        } else {
            textAdresseDepart.setText("Adresse de départ non disponible");
            textAdresseArrivee.setText("Adresse d'arrivée non disponible");
        }
    }

    private String getCompleteAddressFromLocation(double latitude, double longitude) {
        // The point (0, 0) is treated as missing coordinates and never sent to the geocoder.
        if (latitude == 0.0 && longitude == 0.0) return "Coordonnées non fournies";
        try {
            // At most one result is requested. Its address lines, from 0 to getMaxAddressLineIndex
            // inclusive, are joined with newlines, and the trailing newline is trimmed.
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    sb.append(address.getAddressLine(i)).append("\n");
                }
                return sb.toString().trim();
            }
        } catch (IOException e) {
            // An IOException from the lookup falls through to the same "not found" text as an
            // empty result.
            e.printStackTrace();
        }
        return "Adresse non trouvée";
    }

    /**
     * Reads the key stored under the manifest meta-data name com.google.android.geo.API_KEY. It
     * returns null when there is no context, the package is not found, or the application has no
     * meta-data bundle, which surfaces as the caught NullPointerException.
     */
    private String getApiKeyFromManifest() {
        try {
            if (getContext() != null) {
                ApplicationInfo app = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
                return app.metaData.getString("com.google.android.geo.API_KEY");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
        }
        return null;
    }

    private void getSnappedPath(LatLng start, LatLng end) {
        if (livraison == null) {
            Log.e(TAG, "Livraison is null, cannot cache path.");
            return;
        }

        // The Room query runs on a new thread rather than the main thread. When nothing is cached,
        // fetchAndCachePath is called from this worker thread, which is acceptable because the
        // HTTP call is enqueued asynchronously.
        new Thread(() -> {
            AppDatabase db = AppDatabase.getDatabase(getContext());
            // The cache key is the delivery id converted to a string, and the same conversion is
            // used when the path is inserted later.
            CachedPath cachedPath = db.cachedPathDao().getPathByLivraisonId(String.valueOf(livraison.getId()));

            if (cachedPath != null && cachedPath.getPathJson() != null && !cachedPath.getPathJson().isEmpty()) {
                Log.d(TAG, "Found cached path for livraisonId: " + livraison.getId());
                Gson gson = new Gson();
                Type type = new TypeToken<List<LatLng>>() {}.getType();
                // The cached JSON is the Gson form of a List of LatLng, matching what
                // fetchAndCachePath writes. A cached list that parses to empty draws nothing and
                // does not trigger a new fetch.
                List<LatLng> snappedPoints = gson.fromJson(cachedPath.getPathJson(), type);
                if (getActivity() != null && snappedPoints != null && !snappedPoints.isEmpty()) {
                    getActivity().runOnUiThread(() -> {
                        mMap.addPolyline(new PolylineOptions().addAll(snappedPoints).width(10).color(Color.BLUE));
                    });
                }
            } else {
                Log.d(TAG, "No cached path found, fetching from API.");
                fetchAndCachePath(start, end);
            }
        }).start();
    }

    private void fetchAndCachePath(LatLng start, LatLng end) {
        String apiKey = getApiKeyFromManifest();
        if (apiKey == null || apiKey.isEmpty()) {
            Log.e(TAG, "API key is missing.");
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> Toast.makeText(getContext(), "Clé API manquante", Toast.LENGTH_SHORT).show());
            }
            return;
        }

        // Builds the path parameter as two points joined by a pipe, for example
        // "4.05,9.7|4.06,9.71".
        String path = start.latitude + "," + start.longitude + "|" + end.latitude + "," + end.longitude;
        // The endpoint can be replaced through the roads.api.url system property. interpolate=true
        // asks the service for extra points along the road between the two inputs, which produces
        // a curved route instead of a single segment.
        String url = System.getProperty("roads.api.url", "https://roads.googleapis.com/v1/snapToRoads") + "?path=" + path + "&interpolate=true&key=" + apiKey;

        OkHttpClient client = new OkHttpClient();

        if (getContext() == null) {
            Log.e(TAG, "Context is null, cannot make API call");
            return;
        }
        String packageName = getContext().getPackageName();
        String sha1Cert = getSha1Cert(getContext());
        if (sha1Cert.isEmpty()) {
            Log.e(TAG, "Could not retrieve SHA-1 certificate. API call will likely fail.");
        }

        // The package name and certificate fingerprint headers let the service match an API key
        // that is restricted to this Android app. The header is still sent when the fingerprint is
        // empty.
        Request request = new Request.Builder()
                .url(url)
                .addHeader("X-Android-Package", packageName)
                .addHeader("X-Android-Cert", sha1Cert)
                .build();

        // OkHttp calls both callbacks on its own background thread, so map and toast work is
        // posted to the UI thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e(TAG, "Failed to get snapped path", e);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> Toast.makeText(getContext(), "Erreur de réseau", Toast.LENGTH_SHORT).show());
                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response.body() == null) {
                    Log.e(TAG, "Response body is null");
                    return;
                }
                // The body can be read only once, so it is kept in responseData for both the log
                // and the parser.
                final String responseData = response.body().string();
                Log.d(TAG, "Roads API Response: " + responseData);

                if (response.isSuccessful()) {
                    List<LatLng> snappedPoints = parseSnappedPoints(responseData);
                    if (getActivity() != null) {
                        if (snappedPoints != null && !snappedPoints.isEmpty()) {
                            // The cache write runs on its own thread while the polyline is drawn
                            // in parallel. The next opening of the same delivery then takes the
                            // cached branch in getSnappedPath.
                            new Thread(() -> {
                                Gson gson = new Gson();
                                String pathJson = gson.toJson(snappedPoints);
                                CachedPath newCachedPath = new CachedPath(String.valueOf(livraison.getId()), pathJson);
                                AppDatabase.getDatabase(getContext()).cachedPathDao().insertPath(newCachedPath);
                                Log.d(TAG, "Path for livraisonId " + livraison.getId() + " cached successfully.");
                            }).start();

                            getActivity().runOnUiThread(() -> {
                                mMap.addPolyline(new PolylineOptions().addAll(snappedPoints).width(10).color(Color.BLUE));
                            });
                        } else {
                            Log.w(TAG, "No snapped points returned from API.");
                        }
                    }
                } else {
                    Log.e(TAG, "Failed to get snapped path, response: " + responseData);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> Toast.makeText(getContext(), "Erreur de l'API Roads", Toast.LENGTH_SHORT).show());
                    }
                }
            }
        });
    }

    /**
     * Hashes only the first signing certificate with SHA-1 and formats it as uppercase two-digit
     * hex bytes separated by colons. For example, the bytes 0xAB and 0x01 become "AB:01". Any
     * error, or the absence of signatures, yields an empty string.
     */
    private String getSha1Cert(Context context) {
        if (context == null) return "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures.length > 0) {
                Signature signature = info.signatures[0];
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                md.update(signature.toByteArray());
                byte[] digest = md.digest();
                StringBuilder toRet = new StringBuilder();
                for (int i = 0; i < digest.length; i++) {
                    if (i != 0) toRet.append(":");
                    String b = String.format("%02X", digest[i]);
                    toRet.append(b);
                }
                return toRet.toString();
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            Log.e(TAG, "Failed to get SHA-1 cert", e);
        }
        return "";
    }

    /**
     * Expects an object with a "snappedPoints" array whose items hold "location.latitude" and
     * "location.longitude". On any parse error it returns the points read so far, possibly none,
     * and it never returns null.
     */
    private List<LatLng> parseSnappedPoints(String jsonData) {
        List<LatLng> snappedPoints = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            JSONArray snappedPointsArray = jsonObject.getJSONArray("snappedPoints");
            for (int i = 0; i < snappedPointsArray.length(); i++) {
                JSONObject pointObject = snappedPointsArray.getJSONObject(i).getJSONObject("location");
                double lat = pointObject.getDouble("latitude");
                double lng = pointObject.getDouble("longitude");
                snappedPoints.add(new LatLng(lat, lng));
            }
        } catch (Exception e) {
            Log.e(TAG, "Error parsing snapped points", e);
        }
        return snappedPoints;
    }
}
