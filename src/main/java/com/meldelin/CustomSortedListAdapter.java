/*
 * List adapter for a filtered, sorted list of cities, where each row shows the city name, its
 * country and a flag. setList sorts the given list in place so unconnected cities come before
 * connected ones. If a search string is set, only cities whose name or country contains it,
 * case-insensitively, are kept. getView reuses row views through a ViewHolder stored in the row's
 * tag and looks up the flag drawable by country code.
 */
package com.meldelin;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CustomSortedListAdapter extends BaseAdapter {

    private Context context;
    public List<City> sortedCities;
    private String searchString;
    /**
     * The inflater is static, so it is shared by all adapters; getView recreates it if it is
     * missing.
     */
    private static LayoutInflater inflater = null;

    public CustomSortedListAdapter(Context context, String searchFor, List<City> list) {

        // With a null context the constructor stops early: sortedCities stays null and getCount
        // reports 0.
        if (context == null) {
            Log.e("CustomSortedListAdapter", "Context is null in constructor");
            return;
        }

        this.context = context;
        searchString = searchFor;
        setList(list);

        if (context != null)
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    private void setList(List<City> list) {
        sortedCities = list;
        // Boolean ordering puts false before true, so disconnected cities come first.
        // Collections.sort is stable, so the given order is kept within each group. The caller's
        // list itself is reordered.
        Collections.sort(sortedCities, new Comparator<City>() {
            @Override
            public int compare(City lhs, City rhs) {
                return (Boolean.valueOf(lhs.isConnected())).compareTo(rhs.isConnected());
            }
        });

        if (searchString != null) {

            List<City> filteredSortedCities = new ArrayList<>();
            for (City c : sortedCities) {
                // A city stays only if the search text appears in its name or in its country. For
                // example, "ger" keeps a city whose country is "Germany".
                if (!c.getName().toLowerCase().contains(searchString.toLowerCase()) && !c.getCountry().toLowerCase().contains(searchString.toLowerCase()))
                    continue;
                filteredSortedCities.add(c);
            }
            sortedCities = filteredSortedCities;
        }
    }

    static class ViewHolder {
        TextView lblName;
        TextView lblCountry;
        ImageView imgFlag;

    }

    @Override
    public int getCount() {
        return sortedCities == null ? 0 : sortedCities.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position rather than the City; callers must index sortedCities themselves.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;
        if (context == null) {
            Log.e("CustomSortedListAdapter", "Context is null while creating views");
            return null;
        }

        if (convertView == null) {

            if (inflater == null)
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            vi = inflater.inflate(R.layout.row, parent, false);
            holder = new ViewHolder();

            holder.lblName = vi.findViewById(R.id.lblName);
            holder.lblCountry = vi.findViewById(R.id.lblCountry);
            holder.imgFlag = vi.findViewById(R.id.imageFlag);

        } else holder = (ViewHolder) vi.getTag();


        City city = sortedCities.get(position);
        String cityName = city.getName();
        String cityCountry = city.getCountry();
        String countryCode = ApplicationController.getInstance().getCountryCode(cityCountry);
        if (countryCode != null) {
            // The lowercased country code is used as a drawable name. getIdentifier returns 0 when
            // no such drawable exists, which shows no image.
            int resID = context.getResources().getIdentifier(countryCode.toLowerCase(), "drawable", context.getPackageName());
            holder.imgFlag.setImageResource(resID);
        } else {
            // Clears a recycled row's flag from the city it showed before.
            holder.imgFlag.setImageResource(0);
        }

        holder.lblName.setText(cityName);
        holder.lblCountry.setText(cityCountry);
        // Storing the holder in the tag on every call is what lets a recycled convertView return
        // it on the next call.
        vi.setTag(holder);
        return vi;
    }
}
