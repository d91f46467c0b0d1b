package cn.jalvivo.peer;

import android.os.Handler;

/**
 * Paces what passes through it to the speed limit, and reports the bytes that passed in each
 * second.
 */
public class BandwidthLimiter {

    public interface OnBandwidthEvent {
        void onCurrentSpeed(long speed);
    }

    final Handler handler;
    long limitSpeed = 0;
    long next = 0;
    long passed = 0;
    OnBandwidthEvent onBandwidthEvent;

    Runnable tick = new Runnable() {
        @Override
        public void run() {
            long speed;
            synchronized (BandwidthLimiter.this) {
                speed = passed;
                passed = 0;
            }
            if (onBandwidthEvent != null) onBandwidthEvent.onCurrentSpeed(speed);
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Speed reports run on handler.
     */
    public BandwidthLimiter(Handler handler) {
        this.handler = handler;
    }

    /**
     * In bytes a second; 0 or less lets everything pass at once.
     */
    public synchronized void setLimitSpeed(long limitSpeed) {
        this.limitSpeed = limitSpeed;
    }

    public void setOnBandwidthEvent(OnBandwidthEvent onBandwidthEvent) {
        this.onBandwidthEvent = onBandwidthEvent;
    }

    /**
     * Waits until bytes more may pass: each byte takes its share of a second at the limit.
     */
    public void acquire(int bytes) throws InterruptedException {
        long wait;
        synchronized (this) {
            long now = System.nanoTime();
            if (next < now) next = now;
            if (limitSpeed > 0) next += bytes * 1000000000L / limitSpeed;
            wait = next - now;
        }
        if (wait > 0) Thread.sleep(wait / 1000000, (int) (wait % 1000000));
        synchronized (this) {
            passed += bytes;
        }
    }

    /**
     * Starts the speed reports, about once a second.
     */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 1000);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
