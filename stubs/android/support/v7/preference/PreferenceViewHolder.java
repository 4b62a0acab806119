package android.support.v7.preference;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Stand-in for the support library's PreferenceViewHolder, which no registry reachable here
 * serves: looks views up in the item view.
 */
public class PreferenceViewHolder extends RecyclerView.ViewHolder {

    public PreferenceViewHolder(View itemView) {
        super(itemView);
    }

    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
