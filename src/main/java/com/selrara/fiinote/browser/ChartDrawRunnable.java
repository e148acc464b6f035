/*
 * Runnable posted to the chart view that hands it the builder's series data, names and paints in
 * one setSeries call. It reads the builder's maps when it runs, not when it is created.
 */
package com.selrara.fiinote.browser;

import java.util.List;

final class ChartDrawRunnable implements Runnable {
    final ChartSeriesBuilder builder;
    final ListCalcChartView view;
    final List paints;

    ChartDrawRunnable(ChartSeriesBuilder seriesBuilder, ListCalcChartView chartView, List list) {
        this.builder = seriesBuilder;
        this.view = chartView;
        this.paints = list;
    }

    @Override
    public final void run() {
        this.view.setSeries(this.builder.seriesData, this.builder.seriesNames, this.paints);
    }
}
