/*
 * A LinearLayout that hides itself with a fade animation. The constructor reads the duration from
 * the speed attribute, loads the fade resource, applies that duration and attaches a listener that
 * sets the panel GONE when the animation ends. SavedState carries one int through a Parcel
 * alongside the base view state.
 */
package com.solnezo.Mp3.Ani.Carera.Offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    /**
     * The Parcel constructor and writeToParcel must read and write in the same order: base state
     * first, then savedValue.
     */
    static class SavedState extends BaseSavedState {
        int savedValue;


        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public SavedState[] newArray(int i) {
                return new SavedState[i];
            }
        };

        @SuppressWarnings("ConstantConditions")
        private SavedState(Parcel in) {
            super(in);
            savedValue = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(savedValue);
        }

    }




    /**
     * The constructor always overwrites this with the attribute value or the same 300 ms fallback.
     */
    private int animationDuration = 300;
    private boolean animating = false;
    private Animation slideAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs){
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // 300 ms applies when speed is missing.
        animationDuration = ta.getInt(R.styleable.SlidingPanel_speed, 300);
        ta.recycle();

        slideAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        // This replaces whatever duration the fade resource itself declares.
        slideAnimation.setDuration(animationDuration);
        // hideListener is already set here because field initializers run before the constructor
        // body.
        slideAnimation.setAnimationListener(hideListener);
    }



    Animation.AnimationListener hideListener = new Animation.AnimationListener(){
        @Override
        public final void onAnimationEnd(Animation animation) {
            // GONE, unlike INVISIBLE, also frees the panel's layout space once the fade completes.
            setVisibility(View.GONE);
        }
        @Override
        public void onAnimationRepeat(Animation animation) {}
        @Override
        public void onAnimationStart(Animation animation) {}
    };
}
