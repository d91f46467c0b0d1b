/*
 * Builds a fixed-size video card: an image fills a 200×160 dp area, and a translucent strip along
 * its bottom holds a one-line title and a description. The description stays hidden until the card
 * is selected. setData fills the image, title and description from a Video. Selecting the card
 * shows the description and animates the strip from its 40 dp base height up to half the card
 * height. Deselecting runs the animation back and hides the description once it ends. Both
 * directions share one update listener, which computes the strip height again on every frame from
 * the card's current height.
 */
package cn.jalvivo.l2etv.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import androidx.leanback.widget.BaseCardView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jalvivo.l2etv.datas.Video;
import cn.jalvivo.l2etv.utils.Tools;

import java.util.HashMap;

public class CardView extends BaseCardView {
    RelativeLayout contentView;
    ImageView imageView;
    RelativeLayout container;
    View adView;
    TextView titleView;
    TextView desView;
    /**
     * A single header map, shared by every card. It is created on the first setData and passed
     * with each image load.
     */
    static HashMap imageHeaders;
    public CardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public CardView(Context context) {
        super(context);
        init(context);
    }

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setFocusable(true);
        setFocusableInTouchMode(true);

        RelativeLayout relativeLayout = new RelativeLayout(context);

            // m is 10 dp in pixels, so the card is 20m × 16m = 200 × 160 dp. The strip inside it
            // is 4m = 40 dp high.
            int m = Tools.dpToPx(context, 10);
            LayoutParams layoutParams = new LayoutParams(m * 20, m * 16);
            relativeLayout.setLayoutParams(layoutParams);

    {
        imageView = new ImageView(context);
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(relativeLayoutParams);
        relativeLayout.addView(imageView);
    }
            {
                    contentView = new RelativeLayout(context);
                RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, m * 4);
                relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                contentView.setBackgroundColor(Color.argb(133, 0, 0, 0));
                contentView.setLayoutParams(relativeLayoutParams);
                {
                    titleView = new TextView(context);
                    RelativeLayout.LayoutParams relativeLayoutParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    relativeLayoutParams1.setMargins(m, m, m, m);
                    titleView.setLayoutParams(relativeLayoutParams1);
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    titleView.setMaxLines(1);
                    contentView.addView(titleView);
                }
                {

                    desView = new TextView(context);
                    RelativeLayout.LayoutParams relativeLayoutParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // A top margin of 3.5m, or 35 dp, puts the description mostly below the 40 dp
                    // base strip. Since the strip clips its children, the description shows only
                    // after the strip has grown.
                    relativeLayoutParams1.setMargins(m, (int) (3.5 * m), m, m);
                    desView.setLayoutParams(relativeLayoutParams1);
                    desView.setVisibility(GONE);
                    desView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    contentView.addView(desView);
                }
                relativeLayout.addView(contentView);

            }
            addView(relativeLayout);
        this.container = relativeLayout;
    }

    /**
     * The header map is built lazily, once for all cards. Any adView is detached from container
     * and cleared, so a reused card shows only the new video.
     */
    public void setData(Video video){
        if(imageHeaders == null){
            imageHeaders = new HashMap();
            imageHeaders.put("Referer", "https://video.example/");
        }
        imageView.setUrl(video.cover, imageHeaders);
        titleView.setText(video.name);
        desView.setText(video.des);
        if(adView != null){
            container.removeView(adView);
            adView = null;
        }
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Both animators use ValueAnimator's default duration. The value runs between 0 (base
        // strip) and 0.5 (half the card height).
        if(selected){
            ValueAnimator animator = ValueAnimator.ofFloat(0, 0.5f);
            animator.addUpdateListener(animatorUpdateListener);
            desView.setVisibility(View.VISIBLE);
            animator.start();
        }else{
            ValueAnimator animator = ValueAnimator.ofFloat(0.5f, 0);
            animator.addUpdateListener(animatorUpdateListener);
            // Only onAnimationEnd acts. It hides the description after the strip has shrunk,
            // rather than at the start.
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // A card selected again meanwhile keeps its description.
                    if (!isSelected()) desView.setVisibility(GONE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            animator.start();
        }
    }

    ValueAnimator.AnimatorUpdateListener animatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            // height = cardHeight·v + (1−v)·4m. For a 160 dp card at v = 0.5, that is 80 + 20 =
            // 100 dp. At v = 0 it is the 40 dp base.
            int m = Tools.dpToPx(getContext(), 10);
            float v = (float) valueAnimator.getAnimatedValue();
            RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
            relativeLayoutParams.height = (int) (getHeight() * v + (1 - v) * 4 * m);
            contentView.setLayoutParams(relativeLayoutParams);
        }
    };
}
