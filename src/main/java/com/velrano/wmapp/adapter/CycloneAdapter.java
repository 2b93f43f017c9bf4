/*
 * Lists cyclone reports in a RecyclerView, showing each storm's name and type and a localized
 * description of its date and hour. onBindViewHolder cuts the date string as yyyyMMdd and the
 * first two characters of time as the hour, and maps the month number to a string resource. For
 * Thai, the year is converted to the Buddhist era. The adapter and every ViewHolder share the same
 * list, and a tap opens CycloneDetail with that row's cyclone fields as extras.
 */
package com.velrano.wmapp.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrano.wmapp.R;
import com.velrano.wmapp.activity.CycloneDetail;
import com.velrano.wmapp.dto.Cyclone;
import com.velrano.wmapp.utils.Utilities;

import java.util.ArrayList;

public class CycloneAdapter extends RecyclerView.Adapter<CycloneAdapter.ViewHolder> {

    private ArrayList<Cyclone> cyclones;
    private Context context;
    /**
     * Set in onCreateViewHolder from the current locale, so it is null until the first holder is
     * created; binding always happens after that.
     */
    private String lang;

    public CycloneAdapter(Context context, ArrayList<Cyclone> cyclones) {
        this.cyclones = cyclones;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_cyclone, parent, false);
        lang = context.getResources().getConfiguration().locale.getLanguage();
        return new ViewHolder(context, view, cyclones);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        Cyclone cyclone = cyclones.get(position);
        String date = cyclone.date;
        Log.d("DateCyclone : ", date);
        String time = cyclone.time;
        // date must have at least 8 characters in yyyyMMdd form and time at least 2, or substring
        // throws StringIndexOutOfBoundsException.
        String month = date.substring(4, 6);
        String day = date.substring(6, 8);
        String hour = time.substring(0, 2);
        String year = date.substring(0, 4);
        String storm = cyclone.name + " : " + cyclone.type;
        holder.name.setText(storm);

        // Parsing to int drops leading zeros, so a day "05" or an hour "06" prints as 5 or 6.
        int dayInt = Integer.parseInt(day);
        int hourInt = Integer.parseInt(hour);
        // The month number, expected in 1 to 12, is mapped by Utilities to a string resource id,
        // and that text replaces the numeric month.
        month = getResourceString(Utilities.getNamesMonthResource(Integer.parseInt(month)));

        if ("th".equals(lang)) {
            year = Utilities.toBuddhistYear(year);
        }
        // English passes the month name before the day, while every other language passes the day
        // first, so each locale's cyclone_description must expect its arguments in that order and
        // of those types (string then int, or int then string).
        if ("en".equals(lang)) {
            holder.description.setText(String.format(context.getString(R.string.cyclone_description), month, dayInt, year, hourInt));
        } else {
            holder.description.setText(String.format(context.getString(R.string.cyclone_description), dayInt, month, year, hourInt));
        }
    }

    @Override
    public int getItemCount() {
        return cyclones.size();
    }


    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView name;
        private TextView description;
        private Context context;
        private ArrayList<Cyclone> cyclones;

        public ViewHolder(Context context, View itemView, ArrayList<Cyclone> cyclones) {
            super(itemView);
            name = itemView.findViewById(R.id.stormName);
            description = itemView.findViewById(R.id.stormDesc);
            this.context = context;
            this.cyclones = cyclones;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getLayoutPosition is read at click time, so the cyclone sent is the one in the
            // tapped row, even after the list has shifted.
            Cyclone cyclone = cyclones.get(getLayoutPosition());
            Intent intent = new Intent(context, CycloneDetail.class);
            intent.putExtra("name", cyclone.name);
            intent.putExtra("speed", cyclone.speed);
            intent.putExtra("latitude", cyclone.latitude);
            intent.putExtra("longitude", cyclone.longitude);
            intent.putExtra("wind", cyclone.wind);
            intent.putExtra("gusts", cyclone.gusts);
            intent.putExtra("date", cyclone.date);
            intent.putExtra("time", cyclone.time);
            intent.putExtra("status", cyclone.status);

            Log.d("LOG SEND : ", cyclone.name + " " + cyclone.speed + " " + cyclone.latitude + " " + cyclone.longitude + " " +
                    cyclone.wind + " " + cyclone.gusts + " " + cyclone.date + " " + cyclone.time + " " + cyclone.status);

            context.startActivity(intent);
        }
    }

    private String getResourceString(int id) {
        return context.getResources().getString(id);
    }
}
