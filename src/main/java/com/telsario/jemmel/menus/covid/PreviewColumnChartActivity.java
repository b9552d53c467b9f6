/*
 * Draws a covid figure's daily history as a column chart, with a gray preview chart beneath it.
 * The history map from the intent is sorted into one single-value column per day, labelled with
 * its date on the x axis. The main chart cannot be zoomed or scrolled. Dragging or zooming the
 * preview's window changes the preview's viewport, and the listener copies that viewport onto the
 * main chart.
 */
package com.telsario.jemmel.menus.covid;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;

import com.telsario.jemmel.R;
import com.telsario.jemmel.menus.CovidFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.listener.ViewportChangeListener;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.ColumnChartView;
import lecho.lib.hellocharts.view.PreviewColumnChartView;

/**
 * One covid figure over the days (KEY_HISTORY, yyyy-MM-dd to value), as columns in date order,
 * with a preview strip below that chooses the days shown above. KEY_TITLE is the figure's string
 * id.
 */
public class PreviewColumnChartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_column_chart);
        // The extra holds a string resource id; without it the title falls back to the covid
        // menu's name.
        setTitle(getIntent().getIntExtra(CovidFragment.KEY_TITLE, R.string.menu_covid));

        // the keys are yyyy-MM-dd, so their sorted order is date order
        Map<String, Integer> history = new TreeMap<>((HashMap<String, Integer>) getIntent().getSerializableExtra(CovidFragment.KEY_HISTORY));
        List<Column> columns = new ArrayList<>();
        List<AxisValue> dates = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : history.entrySet()) {
            List<SubcolumnValue> values = new ArrayList<>();
            values.add(new SubcolumnValue(entry.getValue(), getResources().getColor(R.color.colorPrimary)));
            columns.add(new Column(values));
            // dates.size() before the add equals the index of the column just added, so the first
            // day sits at x 0, the second at x 1, and each label lines up with its column.
            dates.add(new AxisValue(dates.size()).setLabel(entry.getKey()));
        }
        ColumnChartData data = new ColumnChartData(columns);
        data.setAxisXBottom(new Axis(dates));
        data.setAxisYLeft(new Axis().setHasLines(true));

        final ColumnChartView chart = findViewById(R.id.chart);
        chart.setColumnChartData(data);
        chart.setZoomEnabled(false);
        chart.setScrollEnabled(false);

        // The preview gets its own copy of the data, so turning its columns gray leaves the main
        // chart's colours as they are.
        ColumnChartData previewData = new ColumnChartData(data);
        for (Column column : previewData.getColumns()) {
            for (SubcolumnValue value : column.getValues()) {
                value.setColor(Color.GRAY);
            }
        }
        PreviewColumnChartView preview = findViewById(R.id.chart_preview);
        preview.setColumnChartData(previewData);
        preview.setViewportChangeListener(new ViewportChangeListener() {
            @Override
            public void onViewportChanged(Viewport viewport) {
                chart.setCurrentViewport(viewport);
            }
        });
        // Only horizontal zoom, so the preview window picks a range of days while keeping the full
        // height.
        preview.setZoomType(ZoomType.HORIZONTAL);
        // the preview starts on the latest days, at most a week of them
        Viewport viewport = new Viewport(chart.getMaximumViewport());
        // right minus 7 spans seven columns' width; with fewer days, max keeps left at the
        // maximum's left edge and every day shows.
        viewport.left = Math.max(viewport.left, viewport.right - 7);
        preview.setCurrentViewport(viewport);
    }
}
