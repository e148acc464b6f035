/*
 * Collects chart series under consecutive integer ids starting at 0. It then creates one paint per
 * series and posts a task that gives the chart view the data, names and paints. addSeries returns
 * the builder, so calls chain.
 */
package com.selrara.fiinote.browser;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ChartSeriesBuilder {
    private int nextId;
    Map<Integer, List<PointUnit>> seriesData = new HashMap<>();
    private Map<Integer, int[]> seriesColors = new HashMap<>();
    Map<Integer, String> seriesNames = new HashMap<>();

    public final ChartSeriesBuilder addSeries(List<PointUnit> data, String name, int... colors) {
        if (data.isEmpty()) {
            // An empty data list is rejected. The colors array is not checked here, and drawChart
            // uses only its first entry.
            throw new IllegalArgumentException("\u65e0\u6548\u53c2\u6570data\u6216color");
        }
        int id = nextId;
        seriesData.put(id, data);
        seriesNames.put(id, name);
        seriesColors.put(id, colors);
        nextId++;
        return this;
    }

    public final void drawChart(ListCalcChartView chartView) {
        List paints = new ArrayList<>();
        // Ids run from 0 to n-1 because nextId grows by one per series, so index i finds the
        // colors of the i-th added series.
        for (int i = 0; i < seriesColors.size(); i++) {
            Paint paint = chartView.createSeriesPaint();
            paint.setColor(seriesColors.get(Integer.valueOf(i))[0]);
            paints.add(i, paint);
        }
        chartView.post(new ChartDrawRunnable(this, chartView, paints));
    }
}
