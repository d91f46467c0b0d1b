/*
 * Wraps a leanback card in a padded box, with a black inner layer behind it and a dim cover over
 * it, and animates the card when focus changes. Each constructor builds the box → inner → cover
 * tree through init. setCardView puts the card inside inner, and setSize gives the box its size.
 * onFocusChanged calls setSelected, which passes the state on to the card. setSelected then starts
 * a 330 ms animator, and one shared listener drives the scale, the inner elevation and the cover
 * alpha.
 */
package cn.jalvivo.l2etv.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import androidx.annotation.Nullable;
import androidx.leanback.widget.BaseCardView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cn.jalvivo.l2etv.utils.Tools;

public class CardContainer extends RelativeLayout {
    RelativeLayout box;
    RelativeLayout inner;
    BaseCardView cardView;
    View cover;

    public CardContainer(Context context) {
        super(context);
        init(context);
    }

    public CardContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CardContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Clipping to padding is turned off on both this view and box, so that the enlarged and
     * elevated inner layer can draw into the padding instead of being cut at the edges.
     */
    void init(Context context) {
        box = new RelativeLayout(context);

        addView(box);
        setFocusable(true);

        {
            box.setClipToPadding(false);
            setClipToPadding(false);
            inner = new RelativeLayout(context);
            inner.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            inner.setBackgroundColor(Color.BLACK);
            box.addView(inner);
            cover = new View(context);
            cover.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // The alpha of 80 out of 255 gives a light dim. The animation listener changes the
            // view alpha of cover, not this color.
            cover.setBackgroundColor(Color.argb(80, 0, 0, 0));
            inner.addView(cover);
        }
    }

    public BaseCardView getCardView() {
        return cardView;
    }

    /**
     * Passing null only removes the current card. Because the card is inserted at index 0, cover
     * (added in init) comes later in inner's child order and draws on top of the card.
     */
    public void setCardView(BaseCardView cardView) {
        if (this.cardView != null) {
            inner.removeView(this.cardView);
        }
        this.cardView = cardView;
        if(cardView != null){
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            this.cardView.setLayoutParams(layoutParams);
            inner.addView(this.cardView, 0);
        }

        // Setting the current state again passes it to the new card and replays the animation that
        // matches it.
        setSelected(isSelected());
    }

    /**
     * m is 10 dp in pixels. The padding is m/2 on the left, top and right and a full m on the
     * bottom: at 3 px per dp that is 15, 15, 15 and 30 px. inner stays wrap_content inside a w×h
     * box.
     */
    public void setSize(int w, int h) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);
        int m = Tools.dpToPx(getContext(), 10);
        box.setPadding(m / 2, m / 2, m / 2, m);
        box.setLayoutParams(layoutParams);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, @Nullable Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        setSelected(gainFocus);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if(cardView != null){
            cardView.setSelected(selected);
        }
        // Selection runs the value from 1 down to 0, and deselection runs it from 0 up to 1. Every
        // call starts a fresh animator.
        if (selected) {
            ValueAnimator animator = ValueAnimator.ofFloat(1, 0);
            animator.setDuration(330);
            animator.addUpdateListener(animatorUpdateListener);
            animator.start();
        } else {
            ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
            animator.setDuration(330);
            animator.addUpdateListener(animatorUpdateListener);
            animator.start();
        }
    }

    ValueAnimator.AnimatorUpdateListener animatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            // v = 1 is the rest state: scale 1, no elevation, cover fully shown. v = 0 is the
            // focused state: scale 1.1, elevation 10 px, cover hidden. At v = 0.5 the scale is
            // 1.05 and the elevation is 5.
            float v = (float) valueAnimator.getAnimatedValue();
            inner.setElevation(10 * (1 - v));
            setScaleX(1 + 0.1f * (1 - v));
            setScaleY(1 + 0.1f * (1 - v));
            cover.setAlpha(v);
        }
    };
}
