/*
 * A bottom-docked panel that shows and hides itself by sliding vertically, with the slide length
 * taken from a layout attribute. Callers drive it through slide, which compares the request with
 * the tracked visible flag, sets layout and visibility, and builds one animation set. When the
 * panel slides out, a listener sets it to GONE once the animation ends.
 */
package com.lorlelor.ahmad;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class SlidingPanel extends LinearLayout {

    // Duration of animation
    private int duration = 300;

    // Whether visible or not
    private boolean visible = false;

    // Fade animation
    private Animation fadeAnimation = null;

    // See super constructor
    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The duration must be read before the recycle call below, because the array cannot be
        // used after it is recycled.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // 300 ms when the attribute is absent.
        duration = typedArray.getInt(R.styleable.SlidingPanel_android_duration, 300);
        typedArray.recycle();

        // Loaded once and reused for every slide-out, where it runs alongside the slide in one
        // animation set.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    // Instance state holding a single int value
    static class SavedState extends BaseSavedState
    {
        int value;

        /**
         * Reads the superclass state first and then value, in the same order writeToParcel writes
         * them, so changing one order without the other would misread the parcel.
         */
        private SavedState(Parcel in) {
            super(in);
            value = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(value);
        }

        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    // Hide the view when the slide out animation has completed
    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(Animation animation) {
            // Setting GONE only at the end keeps the panel drawn while it slides out.
            setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationStart(Animation animation) {
        }
    };

    // Shows or hides the panel, optionally with a slide animation
    public final void slide(boolean visibility, boolean animate) {
        if (visibility == this.visible) {
            return;
        }

        // True when any part of the panel shows on screen; a panel that is already off screen is
        // hidden at once, without animation.
        boolean isOnScreen = getLocalVisibleRect(new Rect());

        Animation slideAnimation = null;

        AnimationSet animSet = new AnimationSet(true);

        // The flag is updated before any animation starts, so a repeated call with the same value
        // during a slide returns at the check above.
        visible = visibility;

        if (visible) {
            // Docks the panel to the bottom edge at full width; these params only take effect when
            // the parent is a RelativeLayout.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            setLayoutParams(params);
            setVisibility(View.VISIBLE);

            if (animate) {
                // The panel starts one height below its place and moves up, so a height of 200
                // goes from 200 to 0; a panel not yet laid out has height 0 and shows no movement.
                slideAnimation = new TranslateAnimation(0.0f, 0.0f, getHeight(), 0.0f);
            }
        } else if (animate && isOnScreen) {
            slideAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, getHeight());
            slideAnimation.setAnimationListener(hideListener);

            animSet.addAnimation(fadeAnimation);
        } else {
            setVisibility(View.GONE);
        }

        // slideAnimation stays null when animate is false or the hide happened at once, so nothing
        // starts in those cases.
        if (animate && slideAnimation != null) {
            animSet.addAnimation(slideAnimation);
            // The set's duration and its shared interpolator apply to every child, including the
            // fade.
            animSet.setDuration(duration);
            animSet.setInterpolator(new AccelerateInterpolator(1.0f));
            startAnimation(animSet);
        }
    }
}
