/*
 * Turns map coordinates into a street address and a typed address into coordinates, as a
 * background WorkManager job. doWork reads the latitude, longitude and address text from the input
 * Data. It reverse-geocodes the coordinates, forward-geocodes the text, and returns both sets of
 * fields as strings in one output Data. The two lookups are independent, and a result from one
 * never feeds the other. Any part that is skipped or finds nothing leaves its outputs as empty
 * strings, or "0.0" for the coordinates. An IOException from either lookup fails the whole job.
 */
package com.evremex.tutaxi.tutaxista.Tracker;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class LoadGeocoderWorker extends Worker {

    public LoadGeocoderWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Context context = getApplicationContext();
        // 0.0 is the default when a key is missing, so it also serves as "not provided" for both
        // coordinates.
        double Latitud = getInputData().getDouble("Latitud",0.0);
        double Longitud = getInputData().getDouble("Longitud", 0.0);
        // May be null when the key is absent, because getString has no default here.
        String Dirsincoordenadas = getInputData().getString("Dirsincoordenadas");
        // Every output starts as "" so that a skipped or empty lookup still puts a string under
        // each output key.
        String barrio_obtenido = "";
        String dir_obtenida = "";
        String full_address = "";
        String full_address_obtenida = "";
        String cordenadas_auxiliar = "";
        double lattitudeObtenida = 0.0;
        double longitudeObtenida = 0.0;
        String locality = "";
        String featureName = "";
        String adminArea = "";
        String country = "";
        String postalCodee = "";
        String calle = "";
        String posible_barrio = "";
        String overrrideplacename = "";
        String city = "";
        String state = "";
        String postalCode = "";
        String country_obtenido = "";




        try {
            Geocoder mGeocoder;

            // Reverse geocoding of the given coordinates
            if (Latitud!=0.0 && Longitud!=0.0) {
                mGeocoder = new Geocoder(context, Locale.getDefault());
                // Asks for at most one candidate, so only results.get(0) is used.
                List<Address> results = mGeocoder.getFromLocation(Latitud, Longitud, 1);

                if (results != null && !results.isEmpty()) {
                    Address address = results.get(0);
                    String sadd = "";
                    if (address.getAddressLine(0) != null) {
                        sadd = address.getAddressLine(0);
                    }
                    // Keeps the raw first address line before locality, area, postcode and country
                    // are appended, so the street and district split below works on the provider's
                    // own comma layout.
                    cordenadas_auxiliar = sadd;
                    if (address.getLocality() != null) {
                        locality = address.getLocality();
                        // The contains check keeps parts from repeating: for "Street 1, Town,
                        // Region" with locality "Town", nothing is added.
                        if (!sadd.contains(locality)) {
                            sadd += " " + locality;
                        }
                    }
                    if (address.getFeatureName() != null) {
                        featureName = address.getFeatureName();

                    }
                    if (address.getAdminArea() != null) {
                        adminArea = address.getAdminArea();
                        if (!sadd.contains(adminArea)) {
                            sadd += " " + adminArea;
                        }
                    }
                    if (address.getPostalCode() != null) {
                        postalCodee = address.getPostalCode();
                        if (!sadd.contains(postalCodee)) {
                            sadd += " " + postalCodee;
                        }
                    }
                    if (address.getCountryName() != null) {
                        country = address.getCountryName();
                        if (!sadd.contains(country)) {
                            sadd += " " + country;
                        }
                    }
                    full_address = sadd;
                    // Splits on commas, trimming the whitespace around them, so "Street 1 ,
                    // District, City" gives ["Street 1", "District", "City"]; the first item is
                    // the street and the second the district.
                    List<String> items = Arrays.asList(cordenadas_auxiliar.split("\\s*,\\s*"));
                    if(items.size() == 1) {
                        calle = items.get(0);
                        posible_barrio = "";
                    }
                    else if (items.size() >= 2) {
                        calle = items.get(0);
                        posible_barrio = items.get(1);
                    }
                    else {
                        calle = "No Found";
                        posible_barrio = "";
                    }
                }
            }
            // Forward geocoding of the address given without coordinates
            if(!Objects.equals(Dirsincoordenadas, " "))
            {
                mGeocoder = new Geocoder(context, Locale.getDefault());
                List<Address> locationResult = mGeocoder.getFromLocationName(Dirsincoordenadas, 1);

                if (locationResult != null && !locationResult.isEmpty()) {

                    Address address = locationResult.get(0);

                    String sadd = "";
                    if (address.getAddressLine(0) != null) {
                        sadd = address.getAddressLine(0);
                    }

                    // 0.0 is never copied, so a missing coordinate and a true zero both come out
                    // as "0.0".
                    if (address.getLongitude()!=0.0) {
                        longitudeObtenida = address.getLongitude();
                    }
                    if (address.getLatitude()!=0.0) {
                        lattitudeObtenida = address.getLatitude();
                    }
                    if (address.getLocality() != null) {
                        city = address.getLocality();

                    }
                    if (address.getFeatureName() != null) {
                        overrrideplacename = address.getFeatureName();

                    }
                    if (address.getAdminArea() != null) {
                        state = address.getAdminArea();

                    }
                    if (address.getPostalCode() != null) {
                        postalCode = address.getPostalCode();

                    }
                    if (address.getCountryName() != null) {
                        country_obtenido = address.getCountryName();

                    }


                    full_address_obtenida = sadd;
                    // Uses the same comma split and fallbacks as the reverse branch, but on the
                    // forward result's address line, since there is no separate raw copy here.
                    List<String> items = Arrays.asList(full_address_obtenida.split("\\s*,\\s*"));
                    if(items.size() == 1) {
                        dir_obtenida = items.get(0);
                        barrio_obtenido = "";
                    }
                    else if (items.size() >= 2) {
                        dir_obtenida = items.get(0);
                        barrio_obtenido = items.get(1);
                    }
                    else {
                        dir_obtenida = "No Found";
                        barrio_obtenido = "";
                    }
                }
            }

            // Coordinates are sent as strings, not doubles, for example 4.6 becomes "4.6", so
            // readers must parse them back.
            String longitudeFinal = String.valueOf(longitudeObtenida);
            String lattitudeFinal = String.valueOf(lattitudeObtenida);

            // Reverse-lookup fields use the plain keys and forward-lookup fields use the
            // "obtenida"-style keys. Readers must use these key strings exactly as written.
            Data buildlocationinfoRequest = new Data.Builder()
                    .putString("fullAddress", full_address)
                    .putString("direccionobtenidacordenadas", calle)
                    .putString("posiblebarrioobtenidocordenadas", posible_barrio)
                    .putString("city", locality)
                    .putString("state", adminArea)
                    .putString("country", country)
                    .putString("zipcode", postalCodee)
                    .putString("placeName", featureName)
                    .putString("fullAddressobtenida", full_address_obtenida)
                    .putString("direccionobtenida", dir_obtenida)
                    .putString("posiblebarrioobtenido", barrio_obtenido)
                    .putString("cityobtenida", city)
                    .putString("stateobtenida", state)
                    .putString("countryobtenida", country_obtenido)
                    .putString("zipcodeobtenida", postalCode)
                    .putString("placeNameobetina", overrrideplacename)
                    .putString("longitudobtenida", longitudeFinal)
                    .putString("latitudobtenida", lattitudeFinal)
                    .build();

            return ListenableWorker.Result.success(buildlocationinfoRequest);
        } catch (IOException e) {
            e.printStackTrace();
            return ListenableWorker.Result.failure();
        }
    }
}
