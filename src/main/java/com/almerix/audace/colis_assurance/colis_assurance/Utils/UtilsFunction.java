package com.almerix.audace.colis_assurance.colis_assurance.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class UtilsFunction {

    public static String formatPhoneNumber(String phone) {
        // Drops the +226 prefix, keeps digits only and groups the last eight, e.g. "+226 70 12 34
        // 56" becomes "70-12-34-56". Shorter input returns bare digits; null throws.
        if (phone.startsWith("+226")) {
            phone = phone.substring(4);
        }

        phone = phone.replaceAll("[^0-9]", "");

        if (phone.length() >= 8) {
            String lastEightDigits = phone.substring(phone.length() - 8);
            return String.format("%s-%s-%s-%s",
                    lastEightDigits.substring(0, 2),
                    lastEightDigits.substring(2, 4),
                    lastEightDigits.substring(4, 6),
                    lastEightDigits.substring(6, 8));
        }

        return phone;
    }
    public static String formatAmount(int amount) {
        // Grouping follows the device locale, e.g. 1500000 shows as "1,500,000 FCFA" in English.
        return String.format(Locale.getDefault(), "%,d FCFA", amount);
    }

    public static String formatAmount(double amount) {
        return String.format(Locale.getDefault(), "%,.0f FCFA", amount);
    }

    public static String formatDate(String inputDate) {
        try {
            // Format de la date reçue de l'API
            SimpleDateFormat apiFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            // The fraction (six digits) and the Z after the seconds are left unread: a pattern
            // would take the microseconds for milliseconds. The time is read as UTC.
            apiFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            // Convertir la date de l'API en objet Date
            Date date = apiFormat.parse(inputDate);

            // Format de sortie souhaité
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMMM, yyyy HH:mm", Locale.FRENCH);

            // Output uses the device's default time zone, not UTC.
            return outputFormat.format(date);

        } catch (ParseException e) {
            e.printStackTrace();
            // Unparseable text returns an empty string. A null input is not a ParseException and
            // is not caught here.
            return "";
        }
    }
}
