package com.caldedex.gamgam;

import android.app.Activity;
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
    private final int[] titles = { R.string.store_item_title };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        RecyclerView list = (RecyclerView) findViewById(R.id.list);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        list.setAdapter(new ItemAdapter());
    }

    void openItem(int title) {
        if (title == R.string.store_item_title)
            new Googleplay_1613353351_82e7228946().runIntent(this);
    }

    final class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            return new RecyclerView.ViewHolder(view) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final int title = titles[position];
            ((TextView) holder.itemView).setText(title);
            holder.itemView.setOnClickListener(v -> openItem(title));
        }

        @Override
        public int getItemCount() {
            return titles.length;
        }
    }
}
