/*
 * Gson model holding daily, monthly and yearly statistics. They are read from the top-level keys
 * daily_statistics, monthly_statistics and yearly_statistics, with no success or message wrapper.
 */
package com.almerix.audace.colis_assurance.colis_assurance.Models;

import com.google.gson.Gson;

import java.io.Serializable;

public class StatisticsResponse implements Serializable {
    private DailyStatistics daily_statistics;
    private MonthlyStatistics monthly_statistics;
    private YearlyStatistics yearly_statistics;

    /**
     * Returns null when the reply lacks the daily_statistics key, so callers should check before
     * reading counts.
     */
    public DailyStatistics getDaily_statistics() {
        return daily_statistics;
    }

    public void setDaily_statistics(DailyStatistics daily_statistics) {
        this.daily_statistics = daily_statistics;
    }

    public MonthlyStatistics getMonthly_statistics() {
        return monthly_statistics;
    }

    public void setMonthly_statistics(MonthlyStatistics monthly_statistics) {
        this.monthly_statistics = monthly_statistics;
    }

    public YearlyStatistics getYearly_statistics() {
        return yearly_statistics;
    }

    public void setYearly_statistics(YearlyStatistics yearly_statistics) {
        this.yearly_statistics = yearly_statistics;
    }

    /**
     * Malformed JSON throws a Gson syntax exception rather than returning null.
     */
    public static StatisticsResponse fromJson(String json) {
        return new Gson().fromJson(json, StatisticsResponse.class);
    }
}
