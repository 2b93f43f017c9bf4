/*
 * Shows Summary rows, each with a time and the rr, temp and rh values formatted to at most two
 * decimals, and reports taps through OnItemClickListener. The holder keeps the same list as the
 * adapter and, on each tap, reads the Summary at the current adapter position. It then passes the
 * view, the position, the row's time and a column name to the listener. setOnItemClickListener has
 * to be called before any row is tapped, because onClick calls the listener directly.
 */
package com.velrano.wmapp.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrano.wmapp.R;
import com.velrano.wmapp.dto.Summary;

import java.text.NumberFormat;
import java.util.ArrayList;

public class SummaryDataAdapter extends RecyclerView.Adapter<SummaryDataAdapter.ViewHolder> {

    private ArrayList<Summary> datas;
    private Context context;
    public SummaryDataAdapter(Context context,ArrayList<Summary> datasIn) {
        this.datas = datasIn;
        this.context = context;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.item_summary, parent, false);
        return new ViewHolder(context,view,datas);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        Summary summary = datas.get(position);
        String time = summary.time;
        String rr = this.convert(summary.rr);
        String temp = this.convert(summary.temp);
        String rh = this.convert(summary.rh);

        holder.time.setText(time);
        holder.rr.setText(rr);
        holder.temp.setText(temp);
        holder.rh.setText(rh);
    }

    /**
     * The value is parsed as a double and formatted for the default locale, with grouping and at
     * most two fraction digits, so in an English locale "1234.567" becomes "1,234.57". Text that
     * is not numeric throws NumberFormatException.
     */
    private String convert(String value) {
        NumberFormat formatter = NumberFormat.getInstance();
        formatter.setMaximumFractionDigits(2);
        return formatter.format(Double.parseDouble(value));
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    /**
     * This is an inner class, not a static one, so onClick can reach the adapter's
     * onItemClickListener field.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements  View.OnClickListener{
        private  TextView time;
        private  TextView rr;
        private  TextView temp;
        private  TextView rh;
        private Context context;
        private ArrayList<Summary> datas;
        public ViewHolder(Context contextIn, View itemView, ArrayList<Summary> datasIn) {
            super(itemView);
            time = itemView.findViewById(R.id.row_time);
            time.setOnClickListener(this);

            rr = itemView.findViewById(R.id.row_rr);
            rr.setOnClickListener(this);

            temp = itemView.findViewById(R.id.row_temp);
            temp.setOnClickListener(this);

            rh = itemView.findViewById(R.id.row_rh);
            rh.setOnClickListener(this);


            this.context = contextIn;
            this.datas = datasIn;
            // The whole row also listens. A tap outside the four text views matches no case in
            // onClick, so it reports type "".
            itemView.setOnClickListener(this);

        }


        @Override
        public void onClick(View view) {
            String type = "";
            switch (view.getId()){
                case R.id.row_time:
                    type = "time";
                    break;
                case R.id.row_rr:
                    type = "rr";
                    break;
                case R.id.row_temp:
                    type = "temp";
                    break;
                case R.id.row_rh:
                    type = "rh";
                    break;


            }

            // getAdapterPosition gives the row's current place in the list, so the time reported
            // is that of the Summary shown now.
            Summary summary = this.datas.get(getAdapterPosition());

            onItemClickListener.onItemClick(view, getAdapterPosition(), summary.time, type);
        }
    }

    public OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(final OnItemClickListener onItemClickListener){
        this.onItemClickListener = onItemClickListener;
    }


    public interface OnItemClickListener {
        /**
         * Here i is the adapter position, and type is "time", "rr", "temp", "rh", or "" when the
         * tap was on the row itself.
         */
        void onItemClick(View view, int i, String time, String type);
    }
}
