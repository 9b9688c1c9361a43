/*
 * Shows a countdown overlay that displays 3, 2 and 1 in turn, each fading and dropping in and then
 * fading out, before hiding itself and calling the end listener. startCountdown runs one round for
 * the current count. The animation listener lowers count when a round ends, then either starts the
 * next round or resets count to 3 for a later run. The end listener must be set before the last
 * round finishes, since it is called without a null check.
 */
package com.lanvolia.heart.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvolia.heart.activefit.R;

public class StartLayout extends RelativeLayout {
    float viewWidth = 0, viewHeight = 0;
    RelativeLayout countdownLayout;
    TextView countdownText;
    /**
     * The number shown by the current round; the animation listener lowers it after each round.
     */
    int count = 3;

    public StartLayout(Context context) {
        super(context);
        inflateLayout();
    }

    public StartLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    public StartLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout();
    }

    /**
     * The inflated layout's first child must be the TextView. The layout call places the layout in
     * a square of side viewWidth / 3 centered in the view; a 300 by 600 view gives left 100, top
     * 250, right 200, bottom 350.
     */
    private void inflateLayout() {
        if (countdownLayout == null || countdownText == null) {
            countdownLayout = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.reciprocal_layout, null);
            countdownText = (TextView) countdownLayout.getChildAt(0);
            addView(countdownLayout);
            countdownLayout.layout((int) viewWidth / 3, (int) (viewHeight / 2 - viewWidth / 6), (int) viewWidth / 3 * 2, (int) (viewHeight / 2 - viewWidth / 6 + viewWidth / 3));
        }
    }

    public void startCountdown() {
        countdownText.setText(count + "");

        // The alpha and translate steps are staggered by start offsets, and the last to finish is
        // the fade-out, ending 900 ms after the start, so each round lasts 900 ms.
        AnimationSet set = new AnimationSet(true);

        AlphaAnimation animFadeIn = new AlphaAnimation(0f, 1f);
        animFadeIn.setDuration(400);

        TranslateAnimation anim = new TranslateAnimation(0, 0, -200, 15);
        anim.setDuration(400);

        TranslateAnimation animEdge = new TranslateAnimation(0, 0, 15, 0);
        animEdge.setDuration(200);
        animEdge.setStartOffset(400);

        AlphaAnimation animFadeOut = new AlphaAnimation(1f, 0f);
        animFadeOut.setDuration(300);
        animFadeOut.setStartOffset(600);

        set.addAnimation(animFadeIn);
        set.addAnimation(anim);
        set.addAnimation(animFadeOut);
        set.addAnimation(animEdge);

        countdownLayout.startAnimation(set);
        set.setAnimationListener(animationListener);
    }

    public OnEndListener getEndListener() {
        return endListener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        viewWidth = this.getMeasuredWidth();
        viewHeight = this.getMeasuredHeight();
    }

    OnEndListener endListener;
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // count runs 3, 2, 1; after the round showing 1 it reaches 0, is reset to 3, and the
            // overlay is hidden before the listener runs.
            count--;

            if (count < 1) {
                count = 3;

                setVisibility(View.GONE);
                getEndListener().OnEnd();
            } else {
                startCountdown();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    public void setEndListener(OnEndListener listener) {
        this.endListener = listener;
    }

    public interface OnEndListener {
        void OnEnd();
    }
}
