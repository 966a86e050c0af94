/*
 * Builds a grid menu from two parallel resource string arrays: getMenuActivities gives class names
 * relative to the package, and menu_titles gives the button labels. The column count comes from a
 * resource integer, and each cell is a button inflated from dashboard_item. Tapping a button
 * starts the activity named at the same index. A subclass must set a layout holding recyclerView
 * before calling onCreate here, because findViewById runs during it.
 */
package com.elreza.arsenalwallpaper1;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public abstract class AndromoRecyclerActivity extends AppCompatActivity
{
    /**
     * The menu entries: activity class names relative to the package name.
     */
    protected String[] getMenuActivities()
    {
        return getResources().getStringArray(R.array.menu_activities);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Both arrays are indexed by adapter position, so menu_titles needs at least as many
        // entries as menu_activities; the item count comes from the activities array alone.
        final String[] menuActivities = getMenuActivities();
        final String[] menuTitles = getResources().getStringArray(R.array.menu_titles);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this,
                getResources().getInteger(R.integer.dashboard_columns)));
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>()
        {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
            {
                // The empty anonymous subclass is needed because RecyclerView.ViewHolder is
                // abstract; it holds only the inflated view, which onBindViewHolder casts to
                // Button.
                return new RecyclerView.ViewHolder(getLayoutInflater().inflate(
                        R.layout.dashboard_item, parent, false))
                {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
            {
                Button button = (Button) holder.itemView;
                button.setText(menuTitles[position]);
                // Each bind sets a new listener that captures this position, replacing the one
                // left from the recycled view's previous position.
                button.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Tapping an entry starts its activity.
                        startActivity(new Intent().setClassName(AndromoRecyclerActivity.this,
                                getPackageName() + "." + menuActivities[position]));
                    }
                });
            }

            @Override
            public int getItemCount()
            {
                return menuActivities.length;
            }
        });
    }
}
