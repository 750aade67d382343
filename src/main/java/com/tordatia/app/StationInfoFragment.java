/*
 * Builds the station detail view from the StationDetail given to the constructor. It shows one
 * count: available bikes, or free docks when the manager's type is "free". The count appears as
 * plural text, a coloured number and the first of two pie slices drawn against the station total.
 * getTimeDiff turns the detail's timestamp into a relative "updated" label.
 */
package com.tordatia.app;

import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordatia.lib.model.StationDetail;

import java.util.Date;

/**
 * Fragment showing station infos
 */
public class StationInfoFragment extends MapFragment {
    private StationDetail stationDetail;
    private String address;

    public StationInfoFragment(StationDetail stationDetail) {
        this.stationDetail = stationDetail;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.station_fragment_info, container, false);

        TextView updatedAtText = (TextView) view.findViewById(R.id.updated_at_text);
        TextView addressText = (TextView) view.findViewById(R.id.station_details_address_text);
        TextView countText = (TextView) view.findViewById(R.id.station_details_count_text);
        TextView typeText = (TextView) view.findViewById(R.id.station_details_type_text);

        PieGraph pieGraph = (PieGraph) view.findViewById(R.id.station_details_piegraph);

        // The plural resource takes the count twice, once to pick the plural form and once as the
        // format argument.
        Integer value = stationDetail.getAvailable();
        String type = getResources().getQuantityString(
                R.plurals.bike,
                value,
                value
        );

        if (getManager().getType().equals("free")) {
            value = stationDetail.getFree();
            type = getResources().getQuantityString(
                    R.plurals.dock,
                    value,
                    value
            );
        }

        addressText.setText(stationDetail.getStation().getAddress());
        updatedAtText.setText(getTimeDiff(stationDetail.getDateTime()));

        // Colour bands are 0, 1, 2 to 3, and 4 or more; a count of 2, for example, fails the first
        // two tests and takes the third colour. Each six-digit hex value gets an alpha prefix
        // below: "#55" for the type text, "#CC" for the slice and the number.
        String color = "53D400";
        if (value == 0) {
            color = "161616";
        } else if (value <= 1) {
            color = "E1280C";
        } else if (value <= 3) {
            color = "CF9705";
        }
        typeText.setText(type);
        typeText.setTextColor(Color.parseColor("#55" + color));

        PieSlice slice = new PieSlice();
        slice.setColor(Color.parseColor("#CC" + color));
        slice.setValue(value);
        pieGraph.addSlice(slice);

        // This slice is sized by the station total, so the ring weighs the count against capacity.
        slice = new PieSlice();
        slice.setColor(getResources().getColor(R.color.station_detail_piechart_total));
        slice.setValue(stationDetail.getStation().getTotal());
        pieGraph.addSlice(slice);

        pieGraph.setThickness(8);

        countText.setText(value.toString());
        countText.setTextColor(Color.parseColor("#CC" + color));

        return view;
    }


    /**
     * hours is total hours, not modulo 24, but days is tested first, so hours is under 24 whenever
     * it is used; minutes is modulo 60, which matters only when hours is 0. Example: 50 minutes
     * ago gives 0, 0 and 50, so the "less than an hour" text; 2h10m gives hours 2. A future date
     * makes diff negative and falls through to "less than a minute".
     */
    protected String getTimeDiff(Date date) {
        Date now = new Date();
        long diff = now.getTime() - date.getTime();

        int days = (int) (diff / DateUtils.DAY_IN_MILLIS);
        int hours = (int) (diff / DateUtils.HOUR_IN_MILLIS);
        int minutes = (int) (diff / DateUtils.MINUTE_IN_MILLIS % 60);

        if (days >= 1) {
            return getResources().getQuantityString(R.plurals.time_diff_days, days, days);
        } else if (hours >= 1) {
            return getResources().getQuantityString(R.plurals.time_diff_hours, hours, hours);
        } else if (minutes > 45) {
            // Less than an hour
            return getResources().getString(R.string.time_diff_less_than_an_hour);
        } else if (minutes >= 1) {
            return getResources().getQuantityString(R.plurals.time_diff_minutes, minutes, minutes);
        } else {
            // Less than a minute
            return getResources().getString(R.string.time_diff_less_than_a_minute);
        }
    }

}
