// Stand-in for the support library's android.support.v7.preference.CheckBoxPreference, which no
// registry here serves. Binding is handed on to the framework's CheckBoxPreference, which binds
// the row's title, summary and box in onBindView.
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Extends the framework preference, which the support class does not.
 */
public class CheckBoxPreference extends android.preference.CheckBoxPreference {
    public CheckBoxPreference(Context context) {
        super(context);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void onBindViewHolder(PreferenceViewHolder holder) {
        onBindView(holder.itemView);
    }
}
