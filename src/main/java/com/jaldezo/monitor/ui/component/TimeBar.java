/*
 * Draws a scrollable four-hour timeline centred on centerTime: the date and time at the top,
 * hourly ticks under a baseline, bars for the recording spans in remoteFiles, and a vertical
 * centre marker. Dragging shifts centerTime so that the full view width equals four hours. On
 * release the listener may reject the result, which puts back the time saved at touch-down. From
 * touch-down on, isSeeking makes setCenterTime drop outside updates until one comes within 500 ms
 * of the bar's own time, so the bar is not pulled away while the user picks a time.
 */
package com.jaldezo.monitor.ui.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.jaldezo.monitor.entity.RemoteFile;
import com.jaldezo.monitor.util.PickTimeUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class TimeBar extends View {
    private int[] colorArray = {0xff343434, 0xffffaa00, 0xffbfbfbf, 0xff27bdbe};// 文字颜色|中线颜色|刻度线颜色|时间条颜色

    private final int TEXT_SIZE_UP_DP = (int) dp2px(14);// 时间字体
    private final int TEXT_SIZE_DOWN_DP = (int) dp2px(12);// 刻度对应的时间字体大小

    private float oldX;
    private int width; // 控件宽度
    private int height; // 控件高度

    private long centerTime; // 中点对应的时间 精确到毫秒
    /**
     * Time at ACTION_DOWN, restored on ACTION_CANCEL or when onTimeChoose returns false.
     */
    private long beforeCenterTime; // 之前的时间 精确到毫秒
    private boolean isSeeking = false;
    private Paint paint;
    private TimeBarListener timeBarListener;

    private ArrayList<RemoteFile> remoteFiles; // 有效的回看文件，根据此文件进行绘图

    private final String DAY_FORMAT = "yyyy-MM-dd";
    private final String HOUR_FORMAT = "HH:mm:ss";
    private final String HOUR_FORMAT_SHORT = "HH:mm";

    public TimeBar(Context context) {
        super(context);
        initPaint();
    }

    public TimeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public TimeBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    /**
     * 初始化画笔
     */
    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(colorArray[0]);
        // clearTimebar returns to this same starting value.
        centerTime = PickTimeUtil.getWeekStart(0).getTimeInMillis();
    }

    /**
     * 主要的触屏事件，弹起时更改时间
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x;
        long judgeTime;
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                x = event.getX();
                // Moving right lowers centerTime: 270 px right on a 1080 px bar is
                // 270*14400000/1080 = 3600000 ms, one hour earlier.
                judgeTime = (long) ((x - oldX) * 4 * 3600 * 1000 / width);
                centerTime -= judgeTime;
                oldX = x;
                postInvalidate();
                if (timeBarListener != null) {
                    // A rejected time is put back before the redraw posted above runs, so that
                    // redraw shows the restored time; isSeeking stays true either way.
                    if (!timeBarListener.onTimeChoose(centerTime)) {
                        centerTime = beforeCenterTime;
                    }
                }
                break;

            case MotionEvent.ACTION_DOWN:
                // Stays true until setCenterTime receives a value within 500 ms of the bar's time,
                // until reset() is called, or until the gesture is cancelled.
                isSeeking = true;
                oldX = event.getX();
                postInvalidate();
                if (timeBarListener != null) {
                    timeBarListener.onUserTouchDown();
                }
                beforeCenterTime = centerTime;
                break;

            case MotionEvent.ACTION_MOVE:
                x = event.getX();
                judgeTime = (long) ((x - oldX) * 4 * 3600 * 1000 / width);
                centerTime -= judgeTime;
                oldX = x;
                postInvalidate();
                break;

            case MotionEvent.ACTION_CANCEL:
                // A gesture taken over by a parent chooses nothing: back to the time at ACTION_DOWN.
                centerTime = beforeCenterTime;
                isSeeking = false;
                postInvalidate();
                break;

            default:
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Touch scaling divides by the width cached here at the last draw.
        width = getWidth();
        height = getHeight();

        // draw line
        paint.setColor(colorArray[2]);
        // Baseline at 5/8 of the height: ticks run from 1/2 down to it, and recording bars fill
        // 11/16 to 15/16 below it.
        canvas.drawLine(0, height * 5 / 8, width, height * 5 / 8, paint);

        // draw title top middle
        drawTitle(canvas);

        // draw scale under line
        drawScale(canvas);

        // draw valid bar
        drawValidBar(canvas);

        // draw line2
        paint.setColor(colorArray[1]);
        paint.setStrokeWidth(2);
        // Drawn last so the centre marker lies over the bars; it marks the time shown in the
        // title.
        canvas.drawLine(width / 2, 0, width / 2, height, paint);
    }

    /**
     * 绘制显示时间
     *
     * @param canvas
     */
    @SuppressLint("SimpleDateFormat")
    private void drawTitle(Canvas canvas) {
        SimpleDateFormat sdf = new SimpleDateFormat(DAY_FORMAT);
        SimpleDateFormat sdfHour = new SimpleDateFormat(HOUR_FORMAT);

        paint.setTextSize(TEXT_SIZE_UP_DP);
        paint.setColor(colorArray[0]);

        FontMetrics fmUp = paint.getFontMetrics();

        Rect mBound = new Rect();
        paint.getTextBounds(DAY_FORMAT, 0, DAY_FORMAT.length(), mBound);
        // The date ends at the centre line, offset by the bounds of the pattern text, and the time
        // below starts 3 dp to the right of that line. A baseline at -ascent puts the top of the
        // text at the view's top.
        canvas.drawText(sdf.format(new Date(centerTime)), width / 2 + mBound.left - mBound.right, -fmUp.ascent, paint);

        canvas.drawText(sdfHour.format(new Date(centerTime)), width / 2 + (int) dp2px(3), -fmUp.ascent, paint);
    }

    /**
     * 绘制刻度
     *
     * @param canvas
     */
    @SuppressLint("SimpleDateFormat")
    private void drawScale(Canvas canvas) {
        paint.setTextSize(TEXT_SIZE_DOWN_DP);
        FontMetrics fmDown = paint.getFontMetrics();

        Rect mBound = new Rect();
        paint.getTextBounds("00:00", 0, 5, mBound);

        // The left edge is two hours before the centre, so the view spans four hours.
        long startMills = centerTime - 2 * 3600 * 1000; // 左边界对应的时间
        SimpleDateFormat sdf = new SimpleDateFormat(HOUR_FORMAT_SHORT);
        // 左右两边时间刻度
        for (int i = 0; i < 5; i++) {
            // This is the offset from the left edge to the i-th whole local hour. If centerTime
            // is 20 min past an hour, i=0 gives -20 min, which is skipped, and i=1 gives 40 min.
            // With width 1080, that lands at 1080*2400000/14400000 = 180 px.
            long hourMills = i * 3600 * 1000 - (centerTime + TimeZone.getDefault().getOffset(centerTime)) % (3600 * 1000);
            float locationX = width * hourMills / (4 * 3600 * 1000);
            // Ticks before the left edge are skipped; i stops at 4 and hourMills stays at or under
            // four hours, so no tick passes the right edge.
            if (locationX < 0) {
                continue;
            }
            paint.setColor(colorArray[2]);
            canvas.drawLine(locationX, height / 2, locationX, height * 5 / 8, paint);

            paint.setColor(colorArray[0]);
            // startMills + hourMills is the tick's own time, shown as HH:mm.
            String showTimeStr = sdf.format(new Date(startMills + hourMills));
            // Centred on the tick using the width of "00:00"; the descent lifts the text so it
            // ends where the tick begins at half height.
            canvas.drawText(showTimeStr, locationX - (mBound.right - mBound.left) / 2, height / 2 - fmDown.descent, paint);
        }
    }

    /**
     * 绘制有效的录像返回文件
     *
     * @param canvas
     */
    @SuppressLint("SimpleDateFormat")
    private void drawValidBar(Canvas canvas) {
        if (remoteFiles == null || remoteFiles.size() < 1) {
            return;
        }
        long startMills = centerTime - 2 * 3600 * 1000; // 屏幕左边界对应的时间
        long endMills = centerTime + 2 * 3600 * 1000;
        paint.setColor(colorArray[3]);
        for (int i = 0; i < remoteFiles.size(); i++) {
            RemoteFile rf = remoteFiles.get(i);
            // Only files lying entirely outside the window are skipped; partly visible ones are
            // drawn from coordinates that may fall outside the view.
            if (rf.getStartMills() > endMills || rf.getEndMills() < startMills) {
                continue;
            }
            // A file starting 30 min after the left edge on a 1080 px bar gives
            // 1800000*1080/14400000 = 135 px.
            float left = (rf.getStartMills() - startMills) * width / (4 * 3600 * 1000);
            float right = (rf.getEndMills() - startMills) * width / (4 * 3600 * 1000);
            // The extra pixel keeps even a very short file visible as a sliver.
            canvas.drawRect(left, height * 11 / 16, right + 1, height * 15 / 16, paint);
        }
    }

    public void setTimeBarListener(TimeBarListener timeBarListener) {
        this.timeBarListener = timeBarListener;
    }

    public void setTextColor(int color) {
        colorArray[0] = color;
        postInvalidate();
    }

    public long getCenterTime() {
        return centerTime;
    }

    /**
     * 拖动中只有新时间与当前时间相差不到500毫秒时才结束拖动状态，否则不更新时间
     */
    public void setCenterTime(long centerTime) {
        if (!isSeeking) {
            this.centerTime = centerTime;
        } else if (Math.abs(this.centerTime - centerTime) < 500) {
            // The matching time is not applied. For example, with the bar at 10:00:00.000 an
            // update of 10:00:00.300 ends seeking, while 10:00:01.000 is ignored and seeking goes
            // on.
            isSeeking = false;
        }
        postInvalidate();
    }

    public ArrayList<RemoteFile> getRemoteFiles() {
        return remoteFiles;
    }

    public void setRemoteFiles(ArrayList<RemoteFile> remoteFiles) {
        // The list is kept by reference and no redraw is requested here, so it appears on the next
        // draw.
        this.remoteFiles = remoteFiles;
    }

    public void reset() {
        // Only ends seeking; centerTime and the drawing stay as they are.
        isSeeking = false;
    }

    public void clearTimebar() {
        centerTime = PickTimeUtil.getWeekStart(0).getTimeInMillis();
        postInvalidate();
    }

    private float dp2px(int dp) {
        // Converts using the display density, e.g. 14 dp at density 3 gives 42 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public interface TimeBarListener {
        /**
         * Returning false makes the bar go back to the time it had at touch-down.
         */
        boolean onTimeChoose(long currentTime);

        /**
         * Called on every ACTION_DOWN, before the time is saved for restoring.
         */
        void onUserTouchDown();
    }
}
