/*
 * Feeds an autocomplete field with address suggestions. The field's filter calls performFiltering
 * off the UI thread, and that asks the hosting MapActivity's service for matches to the typed
 * text. publishResults then replaces the whole list and tells the view to redraw. getCount and
 * getItem read only resultList, not the ArrayAdapter's own storage, so items added through the
 * superclass are never shown.
 */
package com.tordatia.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.tordatia.app.MapActivity;

import java.util.ArrayList;

/**
 * Suggests addresses for the typed text, asked of the address search web service through the
 * bound TordatiaService.
 */
public class PlacesAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {
    /**
     * publishResults replaces this list and never edits it; it starts empty, so getCount is 0
     * until the first answer arrives.
     */
    private ArrayList<String> resultList = new ArrayList<String>();

    public PlacesAutoCompleteAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public String getItem(int index) {
        return resultList.get(index);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint leaves count at 0, so publishResults empties the list. The
                // cast below requires a MapActivity context, and any other context throws
                // ClassCastException.
                if (constraint != null) {
                    // Runs on the filter's worker thread, so the request does not block the UI.
                    ArrayList<String> addresses = ((MapActivity) getContext()).getService().autocomplete(constraint.toString());
                    // A null answer counts as no matches, so count stays 0 instead of throwing on
                    // size().
                    if (addresses == null) {
                        addresses = new ArrayList<String>();
                    }
                    filterResults.values = addresses;
                    filterResults.count = addresses.size();
                }
                return filterResults;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // With no match the list is emptied and the data is marked invalid rather than
                // changed.
                if (results.count > 0) {
                    resultList = (ArrayList<String>) results.values;
                    notifyDataSetChanged();
                } else {
                    resultList = new ArrayList<String>();
                    notifyDataSetInvalidated();
                }
            }
        };
    }
}
