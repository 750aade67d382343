/*
 * Builds the panel for one station. The panel holds a gradient-backed sliding layer, a child
 * StationInfoFragment showing one detail record, and a line graph of the station's history. The
 * graph plots available counts, or free counts when the service manager's type is "free". Clicking
 * a point replaces the child info fragment with that point's record, animating from the side that
 * matches its time. getManager goes through MapActivity's service, so the fragment needs a
 * connected service before its view is built.
 */
package com.tordatia.app;

import android.annotation.SuppressLint;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.tordatia.lib.model.Station;
import com.tordatia.lib.model.StationDetail;

@SuppressLint("ValidFragment")
public class StationDetailsFragment extends MapFragment {

	private Station station;
	private WebView viewLineChart;

	private StationDetail displayedStationDetail;

	/**
	 * The station must have at least one detail, since onCreateView reads details.get(0) and plots
	 * the reversed details.
	 */
	public StationDetailsFragment(Station station) {
		this.station = station;
	}

	/**
	 * Display station details
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Create a new view to display the dynamic content.
		View view = inflater.inflate(R.layout.station_fragment_details, container, false);
        TordatiaApplication.notifyView("station_fragment_details");

		// TOOLS
		ShapeDrawable.ShaderFactory shaderFactory = new ShapeDrawable.ShaderFactory() {
			@Override
			public Shader resize(int width, int height) {
				// The gradient spans a fixed 150 pixels from the top whatever size is passed in,
				// and CLAMP repeats the bottom color below that.
				return new LinearGradient(0, 0, 0, 150, new int[]{
                    getResources().getColor(R.color.station_detail_background_top), getResources().getColor(R.color.station_detail_background_bottom)}, 
                    new float[]{0, 1}, Shader.TileMode.CLAMP);
			}

		};

		PaintDrawable background = new PaintDrawable();
		background.setShape(new RectShape());
		background.setShaderFactory(shaderFactory);
		view.findViewById(R.id.sliding_content).setBackground(background);

		// INITIALIZATION
		SlidingLayer slidingLayer = (SlidingLayer) view.findViewById(R.id.sliding_layer);
		this.initState(slidingLayer);
		// Station Detail Info
        // Default displayed station detail is the first one
		this.displayedStationDetail = this.station.getDetails().get(0);
		// displayedStationDetail records which record the panel shows. The click listener compares
		// against it to ignore a click on the record already shown.
		StationInfoFragment stationInfo = new StationInfoFragment(displayedStationDetail);
		FragmentTransaction ft = this.getChildFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.from_bottom, R.anim.fadeout);
		ft.add(R.id.station_info_layout, stationInfo, "station__info_" + station.getId());
		ft.commit();

		LineGraph lineGraph = (LineGraph) view.findViewById(R.id.linegraph);
		Line line = new Line();
		line.setColor(getResources().getColor(R.color.icon_marker_background_blue));
		line.setStrokeWidth(12);
		// minY starts at the total and maxY at 0, and the loop narrows them to the plotted values.
		// For example, a total of 20 with values 3, 7 and 5 gives minY 3 and maxY 7, so the Y
		// range set below is 2 to 8.
		int minY = station.getTotal();
		int maxY = 0;
		// Use reverse details to display points in right order
		for (StationDetail sd : station.getReversedDetails()) {
			Integer value = sd.getAvailable();
			// The type is read from the service manager for each point. Any type other than "free"
			// plots the available count.
			if(this.getManager().getType().equals("free")) {
				value = sd.getFree();
			}
			// X is the record's time in milliseconds, so points are spaced by real elapsed time
			// rather than evenly.
			this.addPoint(sd.getDateTime().getTime(), value, line);
			if(minY > value) minY = value;
			if(maxY < value) maxY = value;
		}
		lineGraph.addLine(line);
		lineGraph.setRangeY(minY - 1, maxY + 1);
		lineGraph.setLineToFill(0);
		lineGraph.setOnPointClickedListener(new LineGraph.OnPointClickedListener() {

			@Override
			public void onClick(int lineIndex, int pointIndex) {
				// pointIndex counts points in the order they were added, which is the reversed
				// details order, so it maps back to the record drawn at that point.
				StationDetail stationDetail = station.getReversedDetails().get(pointIndex);
				if(displayedStationDetail.getDateTime().getTime() != stationDetail.getDateTime().getTime()) {
					int fromAnimation = R.anim.from_left;
					int toAnimation = R.anim.to_right;
					// A later record slides in from the right and the old panel leaves to the
					// left. An earlier record uses the opposite pair set above.
					if(stationDetail.getDateTime().getTime() > displayedStationDetail.getDateTime().getTime()) {
						fromAnimation = R.anim.from_right;
						toAnimation = R.anim.to_left;
					}
					StationInfoFragment stationInfo = new StationInfoFragment(stationDetail);
					FragmentManager fragmentManager = getChildFragmentManager();
					FragmentTransaction ft = fragmentManager.beginTransaction();
					ft.setCustomAnimations(fromAnimation, toAnimation);
					// Use replace to not add other fragment
					ft.replace(R.id.station_info_layout, stationInfo, "station__info_" + station.getId());
					ft.commit();
					// Updated after the commit so the next click compares with, and animates
					// relative to, this record.
					displayedStationDetail = stationDetail;
				}
				
			}
			
		});

		return view;
	}

	/**
	 * Appends one point to l and returns the same line.
	 */
	protected Line addPoint(long x, int y, Line l) {
		LinePoint p = new LinePoint();
		p.setX(x);
		p.setY(y);
		l.addPoint(p);
		return l;
	}

	private void initState(SlidingLayer slidingLayer) {
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) slidingLayer
				.getLayoutParams();
		// Stick the layer to the bottom
		slidingLayer.setStickTo(-5);
		layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		layoutParams.height = getResources().getDimensionPixelSize(R.dimen.layer_width);
		slidingLayer.setLayoutParams(layoutParams);
		// Change the drop shadow width
		slidingLayer.setShadowWidth(2);
		slidingLayer.setShadowDrawable(R.drawable.sidebar_shadow);
		// Set the offset distance
		int width = getResources().getDimensionPixelOffset(R.dimen.offset_width) + getResources().getDimensionPixelOffset(
				R.dimen.layer_padding);
		slidingLayer.setOffsetWidth(width);
	}

}
