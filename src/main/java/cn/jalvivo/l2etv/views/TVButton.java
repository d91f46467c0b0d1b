/*
 * Draws a focusable icon button for directional-pad navigation. An empty child view of fixed size
 * sets the button's size, a drawable supplies the background and a centered ImageView shows the
 * icon. onKeyDown moves focus to neighbour views that were set explicitly, before the superclass
 * handles the key. onFocusChanged animates scale and elevation through one shared update listener.
 */
package cn.jalvivo.l2etv.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import androidx.annotation.Nullable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import cn.jalvivo.l2etv.R;
import cn.jalvivo.l2etv.utils.Tools;

public class TVButton extends RelativeLayout {

    private View backgroundView;
    private android.widget.ImageView iconView;
    private View leftView;
    private View rightView;
    private View upView;
    private View downView;

    public TVButton(Context context) {
        super(context);
        init(context);
    }

    public TVButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TVButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Neighbours are optional; a null target leaves that direction to the superclass key handling.
     */
    public void setLeftView(View leftView) {
        this.leftView = leftView;
    }

    public void setRightView(View rightView) {
        this.rightView = rightView;
    }

    public void setUpView(View upView) {
        this.upView = upView;
    }

    public void setDownView(View downView) {
        this.downView = downView;
    }

    void init(Context context){
        backgroundView = new View(context);
        int _10dp = Tools.dpToPx(context, 10);
        // The empty view fixes the button at 5.2 times 10dp on each side; with 10dp at 20 px that
        // is 104 px square, and the int cast drops any fraction.
        LayoutParams layoutParams = new LayoutParams((int) (_10dp*5.2), (int) (_10dp*5.2));
        backgroundView.setLayoutParams(layoutParams);
        addView(backgroundView);

        setBackground(context.getDrawable(R.drawable.button_bg));

        // 5 matches the resting elevation the focus animation starts from and returns to.
        this.setElevation(5f);

        iconView = new android.widget.ImageView(context);
        LayoutParams layoutParams1 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        layoutParams1.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
        layoutParams1.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
        iconView.setLayoutParams(layoutParams1);
        addView(iconView);

        setFocusable(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A neighbour takes focus only if it was set and is VISIBLE; in every other case, and for
        // any other key, the event goes to RelativeLayout's own onKeyDown.
        if(event.getAction() == KeyEvent.ACTION_DOWN){
            if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP && upView != null && upView.getVisibility() == View.VISIBLE){
                upView.requestFocus();
                return true;
            }else if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN && downView != null && downView.getVisibility() == View.VISIBLE){
                downView.requestFocus();
                return true;
            }else if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT && leftView != null && leftView.getVisibility() == View.VISIBLE){
                leftView.requestFocus();
                return true;
            }else if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT && rightView != null && rightView.getVisibility() == View.VISIBLE){
                rightView.requestFocus();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public void setIcon(Drawable drawable){
        iconView.setImageDrawable(drawable);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, @Nullable Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if(gainFocus) {
            // Each focus change starts a fresh animator with the default duration; losing focus
            // always runs from 1 to 0, whatever point the gain animation had reached.
            ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
            anim.addUpdateListener(animatorUpdateListener);
            anim.start();
        }else{
            ValueAnimator anim = ValueAnimator.ofFloat(1, 0);
            anim.addUpdateListener(animatorUpdateListener);
            anim.start();
        }

    }
    ValueAnimator.AnimatorUpdateListener animatorUpdateListener= new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            float value = (float) valueAnimator.getAnimatedValue();
            // Linear blend between rest and focus: scale goes from 1.0 to 1.2 and elevation from 5
            // to 20, so at value 0.5 the button is 1.1 times its size with elevation 12.5.
            float scale = (float) (1.0F*(1-value)+(value*1.2));
            setScaleX(scale);
            setScaleY(scale);
            float elevation = 5f*(1-value)+(value*20f);
            setElevation(elevation);
        }
    };
}
