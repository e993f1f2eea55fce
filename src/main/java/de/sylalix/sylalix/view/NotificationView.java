/*
 * Shows a single top banner in an activity through the Crouton library, sized to the action bar
 * height and kept on screen until it is hidden. show() first clears the activity's croutons and
 * then builds a new one. Its style comes from the stored image resource and height, and its
 * configuration sets an infinite duration and custom in and out animations. setOnClickListener()
 * and setImageResource() only take effect if called before show(), because their values are read
 * when the crouton is built.
 */
package de.sylalix.sylalix.view;

import android.app.Activity;
import android.view.View;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;
import de.sylalix.sylalix.App;
import de.sylalix.sylalix.R;

public class NotificationView {

    private Activity activity;
    private int height = 0;
    private int animationDuration = 200;
    private Crouton crouton;
    /**
     * A value of 0 means no image, and getStyle() then leaves the image unset.
     */
    private int image;
    private View.OnClickListener onClickListener;

    // MARK: - Lifecycle

    public NotificationView(Activity activity) {

        this.activity = activity;
        // The height is read once here, so the action bar height at construction time sizes every
        // banner.
        this.height = App.getActionBarHeight();

    }

    // MARK: - Public

    public void setOnClickListener(View.OnClickListener listener) {
        this.onClickListener = listener;
    }

    public void setImageResource(int resourceId) {
        this.image = resourceId;
    }

    public void show(String text) {

        // Clearing the activity's croutons first means the new text replaces any banner that is
        // still showing or queued.
        this.clear();

        this.crouton = Crouton.makeText(activity, text, getStyle());
        this.crouton.setConfiguration(getConfiguration());

        if (onClickListener != null) {
            this.crouton.setOnClickListener(this.onClickListener);
        }

        this.crouton.show();

    }

    public void hide() {

        // Only the crouton from the last show() is hidden. Clearing the reference makes a second
        // hide() do nothing.
        if (this.crouton != null) {
            Crouton.hide(this.crouton);
            this.crouton = null;
        }

    }

    public void clear() {

        Crouton.clearCroutonsForActivity(this.activity);

    }

    // MARK: - Configuration

    private Style getStyle() {
        Style.Builder builder = new Style.Builder();
        // A color resource id is passed here, not a resolved color value.
        builder.setBackgroundColor(R.color.main_tint_light);
        builder.setTextSize(App.getAppContext().getResources().getInteger(R.integer.font_size_notification));
        builder.setHeight(this.height);

        if (image != 0) {
            builder.setImageResource(this.image);
        }

        return builder.build();
    }

    private Configuration getConfiguration() {
        Configuration.Builder builder = new Configuration.Builder();
        // stays visible until hidden
        builder.setDuration(Configuration.DURATION_INFINITE);
        builder.setInAnimation(R.anim.notification_in);
        builder.setOutAnimation(R.anim.notification_out);

        return builder.build();
    }

}
