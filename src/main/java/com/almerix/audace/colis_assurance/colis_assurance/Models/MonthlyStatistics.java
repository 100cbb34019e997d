package com.almerix.audace.colis_assurance.colis_assurance.Models;

import java.io.Serializable;

/**
 * Snake_case field names match the JSON keys that Gson fills through StatisticsResponse.
 */
public class MonthlyStatistics implements Serializable {
    private int monthly_sales;
    private int monthly_deliveries_count;

    public int getMonthly_sales() {
        return monthly_sales;
    }

    public int getMonthly_deliveries_count() {
        return monthly_deliveries_count;
    }
}
