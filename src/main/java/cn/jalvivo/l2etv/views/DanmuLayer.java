/*
 * Draws timed comments over a video. Batches of comments arrive over a WebSocket and are merged
 * into one list sorted by time. Each frame, every comment whose time has passed becomes an
 * on-screen item, which a per-type processer moves and then draws. The socket code, onDraw and
 * seekTo share allDanmus and danmuOffset, and they touch them under this object's lock. Finished
 * items go into a cache to be reused. setDataSource must be called before the first batch or
 * frame, because both read the playback clock. A disconnect schedules a new request 20 s later,
 * unless stop has been called.
 */
package cn.jalvivo.l2etv.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

import cn.jalvivo.l2etv.SettingsFragment;
import cn.jalvivo.l2etv.datas.Danmu;
import cn.jalvivo.l2etv.utils.BufferReader;
import cn.jalvivo.l2etv.utils.Tools;

import com.codebutler.android_websockets.WebSocketClient;

import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DanmuLayer extends RelativeLayout {
    WebSocketClient client;
    String hash;
    Tools tools;
    public interface OnEventListener{
        void onReady();
        void onInsert(ArrayList<Danmu> danmus);
    }

    /**
     * process moves an item forward by delta seconds and returns false once the item should leave
     * the screen. reset places a newly bound item and chooses its line.
     */
    private interface DanmuProcesser{
        boolean process(DanmuItem item, float delta);
        void reset(DanmuItem item, ArrayList<DanmuItem> displayItems);
    }
    private interface LineChecker{
        boolean check(DanmuItem item);
    }

    /**
     * Used both for the redraw interval (1000/60 = 16 ms) and to turn a speed per frame into a
     * speed per second.
     */
    final static int FRAME = 60;

    /**
     * These values index processers. A Danmu type outside 0..3 falls back to right-to-left.
     */
    static final int TYPE_R2L = 0;
    static final int TYPE_L2R = 1;
    static final int TYPE_TOP = 2;
    static final int TYPE_BOTTOM = 3;

    private DanmuProcesser r2l_processer = new DanmuProcesser() {
        @Override
        public boolean process(DanmuItem item, float delta) {
            // The speed in px per frame is 0.5 + 0.01·width, capped at 2. A 100 px wide text moves
            // 1.5 px per frame, or 90 px/s; 200 px or wider moves 120 px/s. It ends once fully
            // past the left edge.
            item.x -= Math.max(Math.min(0.50 + 0.01 * item.width, 2), 0.5) * delta * FRAME;
            return item.x > -item.width;
        }
        @Override
        public void reset(DanmuItem item, ArrayList<DanmuItem> displayItems) {
            int width = getWidth();
            // A line counts as busy while a right-to-left item on it still extends past the right
            // edge. A new item entering at x = width therefore does not land on that item's tail.
            int line = checkLine(new LineChecker() {
                @Override
                public boolean check(DanmuItem other) {
                    return other.type == TYPE_R2L && other.x + other.width > width;
                }
            });
            item.line = line;
            item.x = width;
            item.y = line * LINE_HEIGHT;
        }
    };

    private DanmuProcesser l2r_processer = new DanmuProcesser() {
        @Override
        public boolean process(DanmuItem item, float delta) {
            item.x += Math.max(Math.min(0.50 + 0.01 * item.width, 2), 0.5) * delta * FRAME;
            return item.x < getWidth();
        }

        @Override
        public void reset(DanmuItem item, ArrayList<DanmuItem> displayItems) {
            // Starts just off the left edge. A line counts as busy while some left-to-right item
            // on it still has its start off screen.
            item.x = -item.width;
            int line = checkLine(other -> other.type == TYPE_L2R && other.x < 0);
            item.line = line;
            item.y = line * LINE_HEIGHT;
        }
    };
    private DanmuProcesser top_processer = new DanmuProcesser() {
        @Override
        public boolean process(DanmuItem item, float delta) {
            // during counts down in the same seconds as delta. Top and bottom items stay
            // horizontally centered until it runs out.
            item.during -= delta;
            return item.during > 0;
        }

        @Override
        public void reset(DanmuItem item, ArrayList<DanmuItem> displayItems) {
            int width = getWidth();
            item.x = (width - item.width) / 2.0f;
            int line = checkLine(other -> other.type == TYPE_TOP);
            item.line = line;
            item.y = line * LINE_HEIGHT;
            // A data.during of 0 falls back to 240.
            item.during = item.data.during == 0 ? 240:item.data.during;
        }
    };

    private DanmuProcesser bottom_processer = new DanmuProcesser() {
        @Override
        public boolean process(DanmuItem item, float delta) {
            item.during -= delta;
            return item.during > 0;
        }

        @Override
        public void reset(DanmuItem item, ArrayList<DanmuItem> displayItems) {
            int width = getWidth();
            item.x = (width - item.width) / 2.0f;
            int line = checkLine(other -> other.type == TYPE_BOTTOM);
            item.line = line;
            item.y = getHeight() - (line + 1) * LINE_HEIGHT;
            item.during = item.data.during == 0 ? 240:item.data.during;
        }
    };
    /**
     * The order must match the TYPE_ constants, because setData indexes this array by type.
     */
    DanmuProcesser[] processers= new DanmuProcesser[]{
            r2l_processer,
            l2r_processer,
            top_processer,
            bottom_processer
    };

    /**
     * One line is 20 dp, the same as the text size set in DanmuItem.setData.
     */
    final int LINE_HEIGHT = Tools.dpToPx(getContext(), 20);

    public DanmuLayer(Context context) {
        super(context);
    }

    public DanmuLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DanmuLayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    int checkLine(LineChecker checker) {
        int[] lines = new int[getHeight() / LINE_HEIGHT];
        int i = 0, t = displayItems.size();
        for (; i < t; i++) {
            DanmuItem item = displayItems.get(i);
            if(checker.check(item)){
                if(item.line < lines.length){
                    lines[item.line] += 1;
                }
            }
        }
        int line = 0, last_line_count = 99;
        i = 0;
        t = lines.length;
        for (; i < t; i++) {
            int count = lines[i];
            if (count == 0) {
                line = i;
                break;
            }
            if (count < last_line_count) {
                last_line_count = count;
                line = i;
            }
        }
        return line;
    }

    public void setOnEventListener(OnEventListener onEventListener) {
        this.onEventListener = onEventListener;
    }

    OnEventListener onEventListener;

    public interface DataSource {
        long currentTime();
    }

    DataSource dataSource;

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * hash and tools must be set before requestDanmu, which builds the URL from them.
     */
    public void start(String hash, Tools tools) {
        this.hash = hash;
        this.tools = tools;
        stoped = false;
        requestDanmu();
    }

    /**
     * stoped keeps onDisconnect from scheduling a reconnect. Any reconnect already pending is
     * removed.
     */
    public void stop() {
        stoped = true;
        if (client != null) {
            client.disconnect();
        }
        this.getHandler().removeCallbacks(requestRunnable);
    }

    public boolean isReady(){
        return _isReady;
    }
    boolean _isReady = false;
    private void ready(){
        _isReady = true;
        if(onEventListener != null){
            onEventListener.onReady();
        }
    }


    long lastRequestTime = 0;

    /**
     * The maximum is read from preferences as a string. A value that does not parse, or is 0,
     * becomes 10000. After the first batch, lt carries the time stamp from the last batch. An http
     * or https scheme is rewritten to ws or wss.
     */
    void requestDanmu() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String ms = sharedPreferences.getString(SettingsFragment.MAX_DANMU_KEY, "10000");
        int max = 10000;
        try {
            max = Integer.parseInt(ms);
        } catch (Exception ignore) {
        }
        if (max == 0) {
            max = 10000;
        }
        String url = tools.getServer()+"/danmus_ws?h="+hash+"&m="+max;
        if(lastRequestTime != 0) {
            url += "&lt=" + lastRequestTime;
        }
        if (url.indexOf("https://") == 0) {
            url = url.replace("https://", "wss://");
        } else if (url.indexOf("http://") == 0) {
            url = url.replace("http://", "ws://");
        }
        client = new WebSocketClient(URI.create(url), new WebSocketClient.Listener() {
            @Override
            public void onConnect() {

            }

            @Override
            public void onMessage(String message) {
                Log.i("onMessage", message);
            }

            @Override
            public void onMessage(byte[] data) {
                // A binary frame starts with a code byte. Only code 0 is handled: a time stamp,
                // then comments read by Danmu.read. Other codes are ignored.
                BufferReader bufferReader = new BufferReader(data);
                byte code = bufferReader.readByte();
                if(code==0){
                    long time = bufferReader.readLong();
                    long currentTime = dataSource.currentTime();
                    ArrayList<Danmu> danmus = new ArrayList<>();
                    Danmu.read(bufferReader, danmus);
                    Collections.sort(danmus, new Comparator<Danmu>() {
                        @Override
                        public int compare(Danmu o1, Danmu o2) {
                            return o1.time>o2.time? 1: o1.time<o2.time? -1:0;
                        }
                    });
                    // Both lists are sorted. Each new comment goes before the first stored comment
                    // with a strictly later time, so comments with equal times go after the stored
                    // ones. off_all is never reset, so each pass continues from the last insertion
                    // point.
                    int off_all=0, off_new=0, total_all = allDanmus.size(), total_new = danmus.size();
                    // The list and the offset are shared with onDraw and seekTo on the UI thread.
                    synchronized (DanmuLayer.this) {
                        for(;off_all < total_all && off_new < total_new;off_new++){
                            Danmu dn = danmus.get(off_new);
                            for(;off_all < total_all;off_all++){
                                Danmu da = allDanmus.get(off_all);
                                if(dn.time < da.time){
                                    allDanmus.add(off_all, dn);
                                    total_all++;
                                    // Inserting before danmuOffset shifts it, so it keeps pointing
                                    // at the same next comment. A comment landing exactly at
                                    // danmuOffset whose time has already passed is skipped. For
                                    // example, with times [1,2,3,5], offset 3 and playback at 4000
                                    // ms, a comment at 3.5 is inserted at index 3 and the offset
                                    // becomes 4.
                                    if((off_all == danmuOffset && dn.time * 1000 <= currentTime) || off_all < danmuOffset){
                                        danmuOffset += 1;
                                    }
                                    off_all++;
                                    break;
                                }
                            }
                            // dn is later than everything stored: it and the rest are appended below.
                            if(off_all == total_all) break;
                        }
                        // 已均按时间排序
                        for(;off_new < total_new;off_new++){
                            Danmu danmu = danmus.get(off_new);
                            allDanmus.add(danmu);
                        }
                    }
                    // Only the first batch triggers ready. It is posted to the view's handler so
                    // that onReady runs on the UI thread. The saved time is sent as lt on the next
                    // connection.
                    if(lastRequestTime == 0){
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                ready();
                            }
                        });
                    }
                    lastRequestTime = time;
                }
            }

            @Override
            public void onDisconnect(int code, String reason) {
                // Reconnects after 20000 ms unless stop has set stoped.
                client = null;
                if (!stoped) {
                    getHandler().postDelayed(requestRunnable, 20000);
                }
            }

            @Override
            public void onError(Exception error) {
                Log.i("onError", error.toString());
            }
        }, null);
        client.connect();
    }

    Runnable requestRunnable = new Runnable() {
        @Override
        public void run() {
            requestDanmu();
        }
    };

    long lastTime;

    /**
     * allDanmus holds times in seconds. danmuOffset is the index of the first comment not yet
     * shown. displayItems are on screen, and cachedItems holds items waiting to be reused.
     */
    ArrayList<Danmu> allDanmus = new ArrayList<>();
    int danmuOffset = 0;
    ArrayList<DanmuItem> displayItems = new ArrayList<>();
    ArrayDeque<DanmuItem> cachedItems = new ArrayDeque<>();


    /**
     * Both flags stay true until start and resume clear them.
     */
    boolean stoped = true;
    boolean paused = true;

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        long currentTime = dataSource.currentTime();
        // delta is in seconds of playback time: going from 10483 ms to 10500 ms gives 0.017.
        float delta = (currentTime - lastTime) / 1000.0f;
        // 加入元素
        while (danmuOffset < allDanmus.size()) {
            Danmu danmu = allDanmus.get(danmuOffset);
            // Comment times are in seconds and currentTime is in milliseconds, so the time is
            // scaled by 1000 before comparing. Adding stops at the first comment that is still in
            // the future, which relies on the list being sorted.
            long ti = (long) (danmu.time * 1000);
            if (ti < currentTime) {
                // A banned comment is passed over without being shown.
                if (!danmu.cloud_ban) {
                    DanmuItem item = getItem();
                    item.setData(danmu);
                    displayItems.add(item);
                }
                danmuOffset += 1;
            } else {
                break;
            }
        }
        lastTime = currentTime;
        // An item removed in place is handled by stepping i and t back, so the next item is not
        // skipped.
        for (int i = 0, t = displayItems.size(); i < t; i++) {
            DanmuItem item = displayItems.get(i);
            boolean inScreen = item.process(delta);
            if (!inScreen) {
                displayItems.remove(i);
                cachedItems.push(item);
                i--;
                t--;
            } else {
                item.onDraw(canvas);
            }
        }
        // Requests the next frame 16 ms later. pause ends this chain after the current frame, and
        // resume starts it again.
        if(!paused){
            postInvalidateDelayed(1000/FRAME);
        }
    }

    /**
     * Moves every visible item to the cache. danmuOffset then points at the first comment at or
     * after the target, floored to whole seconds. For example, 12345 ms becomes 12.0, so a comment
     * at 11.9 is passed over and one at 12.0 is shown. With no such comment, the offset is the
     * list size.
     */
    public synchronized void seekTo(long time){
        // 清空显示
        for(DanmuItem item:displayItems){
            cachedItems.push(item);
        }
        displayItems.clear();

        // 定位数据位置
        double dtime = Math.floor(time / 1000.0);
        danmuOffset = allDanmus.size();
        for(int i=0, t=allDanmus.size();i<t;i++){
            Danmu d = allDanmus.get(i);
            if(d.time >= dtime){
                danmuOffset = i;
                break;
            }
        }
    }

    public void resume() {
        if(paused){
            paused = false;
            // A RelativeLayout skips onDraw by default. Clearing willNotDraw lets onDraw run.
            setWillNotDraw(false);
            postInvalidate();
        }
    }

    public void pause() {
        paused = true;
    }

    /**
     * Items are reused from the cache, and setData overwrites every field that processing reads.
     */
    private class DanmuItem {
        DanmuProcesser processer;
        Danmu data;
        Paint paint = new Paint();
        int type;
        float x;
        float y;
        float width;
        int line;
        double during;
        int color;
        String code;

        public void setData(Danmu data) {
            this.data = data;
            type = data.type;
            // The text width is measured with the 20 dp paint before reset runs, because the
            // processers use it for position and speed. reset also runs before the item joins
            // displayItems, so it does not count itself.
            processer = processers[data.type < 0 || data.type >= processers.length ? 0:data.type];
            paint.setTextSize(Tools.dpToPx(getContext(), 20));
            paint.setColor(color = data.color);
            code = data.code;
            Rect rect = new Rect();
            paint.getTextBounds(data.text, 0, data.text.length(), rect);
            width = rect.width();
            processer.reset(this, displayItems);
        }

        public void onDraw(Canvas canvas) {
            if (data != null && data.text != null) {
                // y is the top of the line, and drawText needs a baseline, so one line height is
                // added.
                canvas.drawText(data.text, x, y + LINE_HEIGHT, paint);
            }
        }

        public boolean process(float delta) {
            return processer.process(this, delta);
        }

    }

    private DanmuItem getItem() {
        // Takes the most recently cached item first. A new item is created only when the cache is
        // empty.
        return cachedItems.size() > 0 ? cachedItems.pop() : new DanmuItem();
    }

    /**
     * The comment is shown at once but is not stored in allDanmus. Once it finishes, or a seekTo
     * clears the screen, it does not come back.
     */
    public void addTemporary(Danmu danmu) {
        DanmuItem item = getItem();
        item.setData(danmu);
        displayItems.add(item);
    }
}
