/*
 * Builds a focusable card holding a white TextView with 15dp text inside a RelativeLayout. Its
 * background switches to a drawable while the card is selected and back to transparent otherwise.
 * Focus drives selection through onFocusChanged, so moving focus onto the card highlights it.
 */
package cn.jalvivo.l2etv.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import androidx.annotation.Nullable;
import androidx.leanback.widget.BaseCardView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jalvivo.l2etv.R;
import cn.jalvivo.l2etv.utils.Tools;

public class KeyView extends BaseCardView {
    RelativeLayout relativeLayout;
    TextView textView;
    /**
     * Text width in pixels. Only the two-argument constructor sets it; the others leave the text
     * at its own width.
     */
    int width = LayoutParams.WRAP_CONTENT;
    public KeyView(Context context) {
        super(context);
        init(context);
    }

    public KeyView(Context context,int width) {
        super(context);
        // width must be assigned before init, because init reads it when building the TextView's
        // layout params.
        this.width = width;
        init(context);
    }

    public KeyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public KeyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }
    void init(Context context){
        relativeLayout  = new RelativeLayout(context);
        addView(relativeLayout);
        textView = new TextView(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width,LayoutParams.WRAP_CONTENT);
        int _10dp = Tools.dpToPx(context, 10);
        // Margins are twice the 10dp pixel value left and right and half of it top and bottom;
        // with 10dp at 15 px this gives 30 px and 7 px, since the halving is integer division.
        layoutParams.setMargins(_10dp*2,_10dp/2,_10dp*2,_10dp/2);

        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
        textView.setLayoutParams(layoutParams);

        relativeLayout.addView(textView);
        textView.setTextColor(Color.WHITE);
        textView.setText("nihao!");
        setFocusable(true);
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if(selected) {
            this.setBackground(getContext().getDrawable(R.drawable.key_bg_0));
        }else {
            this.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, @Nullable Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Reusing setSelected makes a focused card look the same as one selected directly, and
        // losing focus clears the highlight.
        setSelected(gainFocus);
    }

    public TextView getTextView() {
        return textView;
    }
}
