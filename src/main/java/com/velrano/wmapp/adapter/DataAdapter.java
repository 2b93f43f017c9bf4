/*
 * Shows weather readings in a RecyclerView, one row per Data entry. The time is shown as given,
 * while temperature, humidity, wind, rain and area are each parsed as numbers and reformatted with
 * at most two decimal places in the device's default locale. Each ViewHolder keeps references to
 * the context and the shared list and registers itself as its row's click listener.
 */
package com.velrano.wmapp.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrano.wmapp.R;
import com.velrano.wmapp.dto.Data;

import java.text.NumberFormat;
import java.util.ArrayList;

public class DataAdapter extends RecyclerView.Adapter<DataAdapter.ViewHolder> {
    private ArrayList<Data> datas;
    private Context context;

    public DataAdapter(Context context, ArrayList<Data> datas) {
        this.datas = datas;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_data, parent, false);
        return new ViewHolder(context, view, datas);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Data data = datas.get(position);
        // Time is shown exactly as stored, without any number formatting.
        String time = data.time;
        String temp = convert(data.temp);
        String humidity = convert(data.humidity);
        String wind = convert(data.wind);
        String rain = convert(data.rain);
        String area = convert(data.area);

        holder.time.setText(time);
        holder.temp.setText(temp);
        holder.humidity.setText(humidity);
        holder.wind.setText(wind);
        holder.rain.setText(rain);
        holder.area.setText(area);

    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    /**
     * Parses the text as a double and formats it with the default locale's grouping and at most
     * two fraction digits; for example, "1234.5678" becomes "1,234.57" in an English locale. A
     * null or non-numeric value throws from parseDouble, so each of the five converted fields must
     * hold a number.
     */
    private String convert(String text) {
        // A new formatter is taken on every call, so it always follows the current default locale.
        NumberFormat formatter = NumberFormat.getInstance();
        formatter.setMaximumFractionDigits(2);
        return formatter.format(Double.parseDouble(text));
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView time;
        private TextView temp;
        private TextView humidity;
        private TextView wind;
        private TextView rain;
        private TextView area;
        private Context context;
        private ArrayList<Data> datas;

        public ViewHolder(Context context, View itemView, ArrayList<Data> datas) {
            super(itemView);
            time = itemView.findViewById(R.id.txt_time);
            temp = itemView.findViewById(R.id.txt_temp);
            humidity = itemView.findViewById(R.id.txt_humidity);
            wind = itemView.findViewById(R.id.txt_wind);
            rain = itemView.findViewById(R.id.txt_rain);
            area = itemView.findViewById(R.id.txt_area);
            this.context = context;
            this.datas = datas;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
        }

    }
}
