/*
 * Shows a two-column grid with one text entry per title. A tap opens the activity at the same
 * index in screens, or, where that slot is null, calls runIntent on a new
 * Googleplay_1613353351_82e7228946.
 */
package com.caldedex.gamgam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The launcher: the app's items in a grid, each opened by a tap.
 */
public class MainActivity extends Activity {
    /**
     * Parallel to screens: each index pairs a title with its target, so both arrays must keep the
     * same order and length.
     */
    private final int[] titles = { R.string.Audioplayer_1613353351_8f0aae6925_title, R.string.Audioplayer_1613353351_2c32642c7f_title, R.string.store_item_title };
    /**
     * A null slot marks the entry that is handled through runIntent instead of an activity.
     */
    private final Class<?>[] screens = { Audioplayer_1613353351_8f0aae6925.class, Audioplayer_1613353351_2c32642c7f.class, null };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        list.setAdapter(new ItemAdapter());
    }

    void openItem(int position) {
        if (screens[position] != null)
            startActivity(new Intent(this, screens[position]));
        else
            new Googleplay_1613353351_82e7228946().runIntent(this);
    }

    final class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The root view of simple_list_item_1 is a TextView, which lets onBindViewHolder cast
            // itemView directly.
            View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            // ViewHolder is abstract, so an empty anonymous subclass is enough to hold the view.
            return new RecyclerView.ViewHolder(view) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(titles[position]);
            holder.itemView.setOnClickListener(v -> openItem(position));
        }

        @Override
        public int getItemCount() {
            // The item count comes from titles, so screens must have at least as many entries for
            // openItem to index safely.
            return titles.length;
        }
    }
}
