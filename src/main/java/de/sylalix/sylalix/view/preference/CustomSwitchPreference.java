/*
 * Switch preference bound to a custom row, where both the row's own switch and a click on the row
 * write the checked state through to the stored preference. The switch is read from the view each
 * time the row is bound, and the row container gets its own click listener.
 */
package de.sylalix.sylalix.view.preference;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;

import de.sylalix.sylalix.R;

public class CustomSwitchPreference extends SwitchPreference
        implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private Switch mSwitch;
    private RelativeLayout mSwitchPreference;

    public CustomSwitchPreference (Context context) {
        super(context);
    }

    public CustomSwitchPreference (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomSwitchPreference (Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void onBindView (View view) {
        super.onBindView(view);
        mSwitch = (Switch) view.findViewById(R.id.switchWidget);
        // The switch widget starts from the stored value each time the row is bound.
        mSwitch.setChecked(super.isChecked());
        mSwitch.setOnCheckedChangeListener(this);

        mSwitchPreference = (RelativeLayout) view.findViewById(R.id.switchPreference);
        mSwitchPreference.setOnClickListener(this);
    }

    public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
        // Moving the switch stores the new value directly.
        super.setChecked(isChecked);
    }

    public void onClick (View v) {
        // Tapping anywhere on the row flips the stored value.
        if ( super.isChecked() ) {
            super.setChecked(false);
        } else {
            super.setChecked(true);
        }
    }

}
