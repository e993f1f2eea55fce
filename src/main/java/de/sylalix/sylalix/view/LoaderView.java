/*
 * Shows a full-screen translucent dialog with a rotating loading indicator, and counts nested
 * show() calls so the dialog stays up until each one has been matched by a hide(). show() raises
 * the counter, builds the dialog on demand through init() and starts the animation. hide() lowers
 * the counter and, at zero, stops the animation and posts a dismiss to the main looper after 200
 * ms. cancel() stops and dismisses regardless of the counter. The posted runnables clear the
 * shared dialog field, so the next init() builds a new dialog.
 */
package de.sylalix.sylalix.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;

import com.victor.loading.rotate.RotateLoading;

import de.sylalix.sylalix.R;

public class LoaderView {

    private RotateLoading rotateLoading;
    private Dialog dialog;
    private Thread thread;
    private Activity loaderActivity;
    /**
     * Number of show() calls not yet matched by hide(). For example, show, show, hide leaves 1 and
     * the dialog stays visible.
     */
    private int numberOfTasks;

    // MARK: - Lifecycle

    public LoaderView(Activity activity) {
        this.loaderActivity = activity;
    }

    // MARK: - Public

    public void init() {

        // Repeated show() calls reuse one dialog. Once a delayed dismiss has cleared it, the next
        // call builds a new dialog and rebinds rotateLoading to that dialog's view.
        if (this.dialog == null) {
            this.dialog = new Dialog(this.loaderActivity, android.R.style.Theme_Translucent);
            this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.dialog.setContentView(R.layout.loader);
            this.dialog.setCancelable(true);

            this.rotateLoading = (RotateLoading) dialog.findViewById(R.id.rotateloading);
        }

    }

    /**
     * Zeroing first makes the following hide() drop the counter to -1. That is at or below zero,
     * so the dialog is dismissed and the counter is clamped back to 0.
     */
    public void reset() {

        this.numberOfTasks = 0;
        this.hide();

    }

    public void show() {

        this.numberOfTasks++;
        this.init();
        this.dialog.show();
        this.rotateLoading.start();

    }

    public void showInHeader() {

        this.show();

    }

    public void showInFooter() {

        this.show();

    }

    public void hide() {

        this.numberOfTasks--;

        if (this.numberOfTasks <= 0) {

            if (this.rotateLoading != null) {

                this.rotateLoading.stop();

                // dismiss the dialog after a short delay
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // hide() and cancel() can both post a dismiss. Whichever runs second finds
                        // the dialog already null. A show() in the meantime keeps it.
                        if (LoaderView.this.dialog != null && LoaderView.this.numberOfTasks <= 0) {
                            LoaderView.this.dialog.dismiss();
                            LoaderView.this.dialog = null;
                        }
                    }
                }, 200);

            }

            // Clamping stops extra hide() calls from pushing the counter below zero, so the next
            // show() counts from 1 again.
            this.numberOfTasks = 0;

        }

    }

    public void cancel() {

        // A non-null rotateLoading shows that init() has run at least once, so there is an
        // animation to stop.
        if (this.rotateLoading != null) {
            this.rotateLoading.stop();

            // dismiss the dialog after a short delay
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (LoaderView.this.dialog != null) {
                        LoaderView.this.dialog.dismiss();
                        LoaderView.this.dialog = null;
                    }
                }
            }, 200);

        }

    }


}
