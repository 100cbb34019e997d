/*
 * Serializable holder for one day's sales total and delivery count. Gson fills it through
 * StatisticsResponse by matching the underscored field names to the JSON keys.
 */
package com.almerix.audace.colis_assurance.colis_assurance.Models;

import java.io.Serializable;

public class DailyStatistics implements Serializable {
    private String date;
    /**
     * Stays 0 when the key is absent, so a real zero cannot be told apart from missing data.
     */
    private int daily_sales;
    private int daily_deliveries_count;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getDaily_sales() {
        return daily_sales;
    }

    public void setDaily_sales(int daily_sales) {
        this.daily_sales = daily_sales;
    }

    public int getDaily_deliveries_count() {
        return daily_deliveries_count;
    }

    public void setDaily_deliveries_count(int daily_deliveries_count) {
        this.daily_deliveries_count = daily_deliveries_count;
    }
}
