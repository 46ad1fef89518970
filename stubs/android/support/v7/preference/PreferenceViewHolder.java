// Stand-in for the support library's android.support.v7.preference.PreferenceViewHolder, which
// no registry here serves. It holds a preference's row view.
package android.support.v7.preference;

import android.view.View;

public class PreferenceViewHolder {
    public final View itemView;

    public PreferenceViewHolder(View itemView) {
        this.itemView = itemView;
    }

    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
