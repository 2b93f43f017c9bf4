/*
 * Builds each drawer row in code as a single TextView instead of inflating a layout, then binds it
 * by position: the title comes from titles and the icon, drawn left of the text, comes from icons.
 * The row count comes from titles alone, so icons needs at least as many entries as titles or
 * binding a late row throws.
 */
package com.velrano.wmapp.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The drawer's rows: one per title, with the icon of the same position on its left.
 */
public class NavigationAdapter extends RecyclerView.Adapter<NavigationAdapter.ViewHolder> {

    private String titles[];
    private int icons[];

    public NavigationAdapter(String titles[], int icons[]) {
        this.titles = titles;
        this.icons = icons;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView row = new TextView(parent.getContext());
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Converts 12 dp to pixels. At density 2.0 this gives 24 px, used for all four paddings
        // and for the gap between icon and text.
        int padding = (int) (12 * parent.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        row.setCompoundDrawablePadding(padding);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setTextColor(Color.BLACK);
        row.setTextSize(16);
        return new ViewHolder(row);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.title.setText(titles[position]);
        // The 0 values leave no drawable at the top, right and bottom; the icon resource is drawn
        // at its own intrinsic size.
        holder.title.setCompoundDrawablesWithIntrinsicBounds(icons[position], 0, 0, 0);
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        public ViewHolder(TextView itemView) {
            super(itemView);
            title = itemView;
        }
    }
}
