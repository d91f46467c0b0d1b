/*
 * Shows an image loaded from a URL, inside a gray RelativeLayout that holds a center-cropped
 * android.widget.ImageView. setUrl stores the URL and headers, then posts the shared runnable on
 * the handler 50 ms later. The runnable recycles the previous bitmap, detaches any pending Request
 * and starts a new cached Request. When that request completes, its listener decodes the file at
 * the request's path into the inner view. The bitmap and currentRequest fields are shared by the
 * runnable, its listener and onRelease, which a hosting L2eActivity can call through the
 * registration in init.
 */
package cn.jalvivo.l2etv.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import androidx.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import cn.jalvivo.l2etv.L2eActivity;
import cn.jalvivo.l2etv.utils.Request;

import java.util.HashMap;
import java.util.Set;

public class ImageView extends RelativeLayout implements L2eActivity.OnReleaseListener {
    Handler handler;
    public android.widget.ImageView imageView;
    String url;
    Request currentRequest;
    Bitmap bitmap;
    HashMap<String,String> headers;

    public ImageView(Context context) {
        super(context);
        init(context);
    }

    public ImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    void init(Context context){
        // Only an L2eActivity host registers this view for onRelease; in any other context the
        // bitmap is freed only when a later load replaces it.
        if(context instanceof L2eActivity){
           ((L2eActivity) context).addRelease(this);
        }
        setBackgroundColor(Color.GRAY);
        imageView = new android.widget.ImageView(context);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        imageView.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(layoutParams);
        addView(imageView);
        // A Handler built with no Looper binds to the constructing thread's looper, so the load
        // runnable and the view updates it makes run on that thread.
        handler = new Handler();
    }
    public void setUrl(String url){
        setUrl(url, null);
    }
    public void setUrl(String url, HashMap<String,String> headers){
        // url must be non-null because equals is called on it; repeating the current URL does
        // nothing, even if different headers are passed.
        if(!url.equals(this.url)){
            imageView.setImageBitmap(null);
            this.url = url;
            this.headers = headers;
            // Removing the pending callback before posting again debounces loads, so several calls
            // within 50 ms start only one request, for the last URL.
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable,50);
        }
    }

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if(bitmap != null){
                bitmap.recycle();
                bitmap = null;
                imageView.setImageBitmap(null);
            }
            if(currentRequest != null){
                // Detaching the listener keeps a late completion of the old request from replacing
                // the new image or clearing currentRequest.
                currentRequest.setListener(null);
                currentRequest = null;
            }
            if(url != null) {
                Request request = Request.get(getContext(), url);
                request.setReadCache(true);
                if(headers != null) {
                    Set<String> keys = headers.keySet();
                    for(String key: keys){
                        request.addHeader(key, headers.get(key));
                    }
                }
                currentRequest = request;
                Request.OnStatusListener listener = new Request.OnStatusListener() {
                    @Override
                    public void onProgress(Request request, float progress) {

                    }

                    @Override
                    public void onComplete(Request request) {
                        request.setListener(null);
                        currentRequest = null;
                        try {
                            // decodeFile returns null when the file cannot be decoded, which
                            // leaves the view empty.
                            bitmap = BitmapFactory.decodeFile(request.getPath());
                            imageView.setImageBitmap(bitmap);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(Exception e) {
                        currentRequest.setListener(null);
                        currentRequest = null;
                    }

                    @Override
                    public void onCancel(Request request) {

                    }
                };

                request.setListener(listener);
                request.start();
            }
        }
    };

    @Override
    public void onRelease() {
        if(bitmap != null){
            bitmap.recycle();
            bitmap = null;
            imageView.setImageBitmap(null);
        }
        if(currentRequest != null){
            currentRequest.setListener(null);
            currentRequest = null;
        }
    }

    public android.widget.ImageView getImageView() {
        return imageView;
    }
}
