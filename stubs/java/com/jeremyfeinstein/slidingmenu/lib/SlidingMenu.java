// Stand-in for the SlidingMenu library (not served by any registry here): a left menu and an
// optional right (secondary) menu beside the activity's content, built on androidx DrawerLayout.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Menus here are drawers that slide over the content, unlike the library, which slides the content
 * aside to uncover a menu lying behind it.
 */
public class SlidingMenu extends DrawerLayout {

    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int LEFT_RIGHT = 2;
    public static final int SLIDING_CONTENT = 1;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private View menu;
    private View secondaryMenu;
    // The state last reported to the listeners, so each open and close is reported once.
    private boolean menuOpen;
    private boolean secondaryMenuOpen;
    private OnOpenListener openListener;
    private OnOpenListener secondaryOpenListener;
    private OnClosedListener closedListener;

    public SlidingMenu(Context context) {
        super(context);
        addDrawerListener(new SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                report(drawerView, true);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                report(drawerView, false);
            }
        });
        setMode(LEFT);
    }

    /** Moves the activity's content view into this layout and puts this layout in its place. */
    public void attachToActivity(Activity activity, int slideStyle) {
        // The slide style is ignored and only the content view moves, whereas the library's
        // SLIDING_WINDOW style moves the window's whole decor content.
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        View child = content.getChildCount() > 0 ? content.getChildAt(0) : null;
        if (child != null) {
            content.removeView(child);
            addView(child, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutRes) {
        if (menu != null) {
            removeView(menu);
            menuOpen = false;
        }
        menu = inflateDrawer(layoutRes, Gravity.START);
    }

    public void setSecondaryMenu(int layoutRes) {
        if (secondaryMenu != null) {
            removeView(secondaryMenu);
            secondaryMenuOpen = false;
        }
        secondaryMenu = inflateDrawer(layoutRes, Gravity.END);
    }

    public void setMode(int mode) {
        // Any mode other than LEFT_RIGHT acts as LEFT here, so RIGHT keeps the main menu on the
        // left, unlike the library, which puts it on the right.
        if (mode == LEFT_RIGHT) {
            setDrawerLockMode(LOCK_MODE_UNLOCKED, Gravity.START);
            setDrawerLockMode(LOCK_MODE_UNLOCKED, Gravity.END);
        } else {
            close(secondaryMenu);
            setDrawerLockMode(LOCK_MODE_UNLOCKED, Gravity.START);
            setDrawerLockMode(LOCK_MODE_LOCKED_CLOSED, Gravity.END);
        }
    }

    public void showMenu() {
        open(menu);
    }

    public void showSecondaryMenu() {
        open(secondaryMenu);
    }

    public void showContent() {
        close(menu);
        close(secondaryMenu);
    }

    public void toggle() {
        if (isMenuShowing()) {
            close(menu);
        } else {
            open(menu);
        }
    }

    public boolean isMenuShowing() {
        return menu != null && isDrawerOpen(menu);
    }

    public boolean isSecondaryMenuShowing() {
        return secondaryMenu != null && isDrawerOpen(secondaryMenu);
    }

    public void setOnOpenListener(OnOpenListener listener) {
        openListener = listener;
    }

    public void setSecondaryOnOpenListner(OnOpenListener listener) {
        secondaryOpenListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        closedListener = listener;
    }

    private View inflateDrawer(int layoutRes, int gravity) {
        View view = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
        if (view.getBackground() == null) {
            // An open drawer must hide the content below it.
            TypedValue value = new TypedValue();
            if (getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, value, true)
                    && value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                    && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                view.setBackgroundColor(value.data);
            }
        }
        view.setClickable(true);
        int width = (int) Math.min(getResources().getDisplayMetrics().widthPixels * 0.8f,
                300 * getResources().getDisplayMetrics().density);
        addView(view, new LayoutParams(width, LayoutParams.MATCH_PARENT, gravity));
        return view;
    }

    // Without animation, so the state is final when the call returns. DrawerLayout reports
    // such moves to its listeners except before its first layout; report() covers both cases.
    private void open(View drawer) {
        if (drawer == null) return;
        // Menus move without animation here, unlike the library's showMenu and toggle, which
        // animate by default.
        openDrawer(drawer, false);
        report(drawer, isDrawerOpen(drawer));
    }

    private void close(View drawer) {
        if (drawer == null) return;
        closeDrawer(drawer, false);
        report(drawer, isDrawerOpen(drawer));
    }

    private void report(View drawer, boolean open) {
        if (drawer == menu) {
            if (menuOpen == open) return;
            menuOpen = open;
            if (open && openListener != null) openListener.onOpen();
        } else if (drawer == secondaryMenu) {
            if (secondaryMenuOpen == open) return;
            secondaryMenuOpen = open;
            if (open && secondaryOpenListener != null) secondaryOpenListener.onOpen();
        } else {
            return;
        }
        if (!open && closedListener != null) closedListener.onClosed();
    }
}
