/*
 * Takes over touches from its child views whenever interceptMove or interceptZoom is set, and move
 * is checked first. In move mode one swipe, measured from ACTION_DOWN to ACTION_UP, is sorted into
 * one of nine directions and sent as a PTZ command through the PlayItemContainer. Otherwise, once
 * setMatrix has supplied a Matrix and the window and video sizes, touches edit that matrix. A
 * double tap toggles between the base fit and bigScale, a one-finger drag pans a zoomed picture
 * within the limitX/limitY range, and a two-finger spread scales it continuously up to bigScale.
 */
package com.jaldezo.monitor.ui.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.jaldezo.monitor.util.ViewUtil;

/**
 * 控制PTZ 和  放大缩小
 */
public class TouchInterceptLayout extends FrameLayout {
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    static final int DIGITAL = 3;
    /**
     * Largest gap in ms between two ACTION_DOWN events that still counts as a double tap.
     */
    static final int DOUBLE_CLICK_TIME_SPACE = 300;
    /**
     * In pixels: fingers must be further apart than this to start a pinch, and the spread must
     * change by more than this before scaling begins.
     */
    static final int DOUBLE_POINT_DISTANCE = 10;
    // 按滑动方向（横向 左/中/右 × 纵向 上/中/下）对应的PTZ命令，-1表示不发送
    private static final int[] MOVE_PTZ_CMDS = {21, 11, 22, 9, -1, 10, 23, 12, 24};
    /**
     * 1 at the base fit and at most bigScale; each pinch step multiplies it.
     */
    float currentScale;// 显示当前比例
    /**
     * Allowed range of the matrix's x translation while zoomed, from -(zoomed width - window
     * width) up to 0, so panning stops before a gap opens at either edge; limitY1/limitY2 do the
     * same for height.
     */
    float limitX1;
    float limitX2;
    float limitY1;
    float limitY2;
    float startDistance;// 两指起始距离
    float lastDistance;// 上次两指距离
    float endDistance;// 当前两指距离
    float startX;// 手势起点x
    float startY;// 手势起点y
    float endX = 0;// 手势终点x
    float endY = 0;// 手势终点y
    /**
     * Base video-to-window scale from setMatrix; subX/subY below are the base translation, which
     * setMatrix sets to 0.
     */
    float scaleX;
    float scaleY;
    float subX;
    float subY;
    float videoWidth;
    float videoHeight;
    float winWidth;
    float topHeight;
    float winHeight;
    boolean interceptMove = false;// 拦截触屏事件：用于PTZ控制
    boolean interceptZoom = false;// 拦截触屏事件：用于放大
    Matrix imgMatrix = null;// 视频显示窗口
    float bigScale = 3.0f;// 最大缩放比例
    Boolean isBig = false;// 当前显示模式
    long lastClickTime = 0;// 点击时间 用于处理连续双击
    Boolean isMoveX = true; // X轴是否可以移动
    Boolean isMoveY = true;// Y轴是否可以移动
    private int mode = NONE;
    /**
     * Swipe threshold: a move within ±50 dp on an axis counts as the middle of that axis.
     */
    private int validRange = ViewUtil.dip2px(getContext(), 50);
    private float moveStartX;
    private float moveStartY;
    ICustomMethod mCustomMethod = null;
    private PlayItemContainer itemContainer;

    public TouchInterceptLayout(Context context) {
        super(context);
    }

    public TouchInterceptLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchInterceptLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setInterceptMove(boolean isIntercept) {
        interceptMove = isIntercept;
        if (itemContainer == null) {
            return;
        }
        // Entering PTZ mode sends auto command 15 with 1, and leaving sends it with 0; without a
        // container only the flag changes.
        if (isIntercept) {
            itemContainer.sentAutoPtzCMD(15, 1);

        } else {
            itemContainer.sentAutoPtzCMD(15, 0);
        }
    }

    public void setItemContainer(PlayItemContainer itemContainer) {
        this.itemContainer = itemContainer;
    }

    public boolean isInterceptZoom() {
        return interceptZoom;
    }

    public void setInterceptZoom(boolean isIntercept) {
        interceptZoom = isIntercept;
        // Leaving zoom mode rebuilds the unzoomed transform from setMatrix's scale and base
        // offsets, and the view is unzoomed again.
        if (!isIntercept && imgMatrix != null) {
            imgMatrix.reset();
            imgMatrix.postScale(scaleX, scaleY);
            imgMatrix.postTranslate(subX, subY);
            isBig = false;
            currentScale = 1;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true here, from ACTION_DOWN on, keeps every event of the gesture away from the
        // children.
        if (interceptZoom || interceptMove) {
            return true;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (interceptMove) {// 用于PTZ控制
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw screen coordinates, so the swipe is measured independently of the view's
                    // position.
                    moveStartX = motionEvent.getRawX();
                    moveStartY = motionEvent.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                    float rawX = motionEvent.getRawX();
                    float rawY = motionEvent.getRawY();
                    float diffX = rawX - moveStartX;
                    float diffY = rawY - moveStartY;
                    int ptzCMDType = 0;
                    // Index = 3*column + row, where the left, middle and right columns add 0, 3
                    // and 6, and the up, middle and down rows add 0, 1 and 2, with y growing
                    // downward. A swipe 80 dp right and 10 dp down gives 6+1 = 7, which is command
                    // 12.
                    if (diffX > validRange) {
                        ptzCMDType += 2 * 3;// 右
                    } else if (diffX >= -validRange) {
                        ptzCMDType += 3;// 中
                    }
                    if (diffY > validRange) {
                        ptzCMDType += 2;
                    } else if (diffY >= -validRange) { // 上中下
                        ptzCMDType++;
                    }
                    // Index 4, a tap or a short move, maps to -1 and sends nothing.
                    if (itemContainer != null && MOVE_PTZ_CMDS[ptzCMDType] != -1) {
                        itemContainer.sentPtzCMD(MOVE_PTZ_CMDS[ptzCMDType], 4);
                    }
                    break;
            }

        } else if (imgMatrix != null) {// 用于放大缩小
            // ACTION_MASK drops the pointer index, so the down and up of a second or later finger
            // match the cases below.
            switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    onTouchDown(motionEvent);
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    onTouchPointDown(motionEvent);
                    break;

                case MotionEvent.ACTION_MOVE:
                    onTouchMove(motionEvent);
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    // Lifting any finger ends the gesture, and a finger left on the screen does
                    // not resume dragging.
                    onTouchUp();
                    break;

                default:
                    break;
            }
        }
        return true;
    }

    public void setMatrix(Matrix matrix, int winWidth, int winHeight, int videoWidth, int videoHeight, int topHeight, ICustomMethod icustomMethod) {
        this.winWidth = winWidth;
        this.winHeight = winHeight;
        this.topHeight = topHeight;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        mCustomMethod = icustomMethod;
        imgMatrix = matrix;
        // For example, a 1920x1080 video in a 960x540 window gives 0.5 on both axes, so the frame
        // fills the window.
        scaleX = winWidth / (float) videoWidth;
        scaleY = winHeight / (float) videoHeight;
        currentScale = 1.0f;
        subX = 0;
        subY = 0;
        // Discards any earlier transform: currentScale goes back to 1 and the matrix to the base
        // fit.
        imgMatrix.reset();
        imgMatrix.postScale(scaleX, scaleY);
        imgMatrix.postTranslate(subX, subY);
        Log.i("", ">>>>>>>>>>>>>>>>> winWidth : = " + winWidth);
        Log.i("", ">>>>>>>>>>>>>>>>> winHeight : = " + winHeight);
        Log.i("", ">>>>>>>>>>>>>>>>> topHeight : = " + topHeight);
        Log.i("", ">>>>>>>>>>>>>>>>> videoWidth : = " + videoWidth);
        Log.i("", ">>>>>>>>>>>>>>>>> videoHeight : = " + videoHeight);
        Log.i("", ">>>>>>>>>>>>>>>>> imgMatrix : = " + imgMatrix);
    }

    public void onTouchDown(MotionEvent ev) {
        mode = NONE;
        startX = ev.getX();
        startY = ev.getY();
        if (ev.getPointerCount() == 1) {
            // Two downs within 300 ms toggle zoom around the touch point. lastClickTime is updated
            // on every down, so a third quick tap toggles back.
            if (ev.getEventTime() - lastClickTime < DOUBLE_CLICK_TIME_SPACE) {
                changeSize(startX, startY);
            } else if (isBig) {
                mode = DRAG;
            }
        }
        lastClickTime = ev.getEventTime();
    }

    public void onTouchPointDown(MotionEvent ev) {
        startDistance = getDistance(ev);
        // lastDistance is the spread at the last applied scale step, so each step scales by the
        // ratio since then.
        lastDistance = startDistance;
        if (startDistance > DOUBLE_POINT_DISTANCE) {
            mode = DIGITAL;
        } else {
            mode = NONE;
        }
    }

    public void onTouchMove(MotionEvent ev) {

        // Pans by the finger's movement since the last event, clamped so the translation stays
        // within its limits. At x -100 with limits -960..0, a +150 move is cut to +100, landing at
        // 0.
        if (mode == DRAG && (isMoveX || isMoveY)) {
            float[] XY = getTranslateXY(imgMatrix);
            float moveX = 0;
            float moveY = 0;
            if (isMoveX) {
                endX = ev.getX();
                moveX = endX - startX;
                if (XY[0] + moveX <= limitX1) {
                    moveX = limitX1 - XY[0];
                }
                if (XY[0] + moveX >= limitX2) {
                    moveX = limitX2 - XY[0];
                }
            }
            if (isMoveY) {
                endY = ev.getY();
                moveY = endY - startY;
                if (XY[1] + moveY <= limitY1) {
                    moveY = limitY1 - XY[1];
                }
                if (XY[1] + moveY >= limitY2) {
                    moveY = limitY2 - XY[1];
                }
            }
            imgMatrix.postTranslate(moveX, moveY);
            startX = endX;
            startY = endY;
        } else if (mode == ZOOM && ev.getPointerCount() > 1) {
            endDistance = getDistance(ev);
            float difDis = endDistance - startDistance;
            if (Math.abs(difDis) > DOUBLE_POINT_DISTANCE) {
                if (isBig) {
                    if (difDis < 0) {
                        changeSize(0, 0);
                        mode = NONE;
                    }
                } else {
                    if (difDis > 0) {
                        float midX = ev.getX(0) / 2 + ev.getX(1) / 2;
                        float midY = ev.getY(0) / 2 + ev.getY(1) / 2;
                        changeSize(midX, midY);
                        mode = NONE;
                    }
                }
            }
        } else if (mode == DIGITAL && ev.getPointerCount() > 1) {
            // Scaling waits until the spread has changed more than 10 px from its start. From then
            // on, each move multiplies currentScale: for example, 1.2 with the spread going from
            // 200 to 260 px becomes 1.2*1.3 = 1.56.
            endDistance = getDistance(ev);
            float difDis = endDistance - startDistance;
            if (Math.abs(difDis) > DOUBLE_POINT_DISTANCE) {
                float rate = endDistance / lastDistance;
                currentScale *= rate;
                // At or below 1, isBig is forced true so that changeSize(0, 0) takes its reset
                // branch back to the base fit.
                if (currentScale <= 1) {
                    isBig = true;
                    changeSize(0, 0);
                    mode = NONE;
                } else {
                    if (currentScale > bigScale) {
                        // Cuts the rate so the scale lands exactly on bigScale. For example, 2.5
                        // with rate 1.4 would give 3.5, so the rate becomes 1.4*3/3.5 = 1.2 and
                        // 2.5*1.2 = 3; the gesture then ends.
                        rate = rate * bigScale / currentScale;
                        currentScale = bigScale;
                        mode = NONE;
                    }
                    float midX = (ev.getX(0) + ev.getX(1)) / 2;
                    float midY = (ev.getY(0) + ev.getY(1)) / 2;
                    changeSize(midX, midY, rate);
                    lastDistance = endDistance;
                }

            }
        }

    }

    public void clearMatrix() {
        // Zoom touches are ignored until setMatrix supplies a matrix again.
        imgMatrix = null;
    }

    public void onTouchUp() {
        mode = NONE;
    }

    /**
     * Toggles zoom. When zoomed, it rebuilds the base fit. When unzoomed, it scales by bigScale
     * and shifts by -(bigScale-1) times the point so that the point stays put; e.g. with bigScale
     * 3, x 100 moves to 300 and back by 200. y is measured from topHeight.
     */
    private void changeSize(float xc, float yc) {
        if (isBig) {
            imgMatrix.reset();
            imgMatrix.postScale(scaleX, scaleY);
            imgMatrix.postTranslate(subX, subY);
            isBig = false;
            currentScale = 1;
        } else {
            imgMatrix.postScale(bigScale, bigScale);
            float subX = -(bigScale - 1) * (xc);
            float subY = -(bigScale - 1) * (yc - topHeight);
            float width = videoWidth * scaleX * bigScale;
            float height = videoHeight * scaleY * bigScale;
            // y
            if (height > winHeight) {
                limitY1 = -(height - winHeight);
                limitY2 = 0;
                isMoveY = true;
                // subY0 is the base translation after scaling; subY is clamped so their sum lies
                // between limitY1 and 0, the same range drag uses, and the x block below does the
                // same.
                float subY0 = bigScale * this.subY;
                if (-subY < subY0) {
                    subY = -subY0;
                }
                if (subY0 + subY < limitY1) {
                    subY = -(height + subY0 - winHeight);
                }
            } else {
                // The picture is no taller than the window, so vertical dragging is disabled and
                // no vertical clamp applies.
                isMoveY = false;
            }
            // x
            if (width > winWidth) {
                limitX1 = -(width - winWidth);
                limitX2 = 0;
                isMoveX = true;
                float subX0 = bigScale * this.subX;
                if (-subX < subX0) {
                    subX = -subX0;
                }
                if (subX0 + subX < limitX1) {
                    subX = -(width + subX0 - winWidth);
                }
            } else {
                isMoveX = false;
            }
            imgMatrix.postTranslate(subX, subY);
            isBig = true;
            currentScale = bigScale;

        }
        // Called after either branch with the new isBig.
        if (mCustomMethod != null) {
            mCustomMethod.customMethod(isBig);
        }
    }

    /**
     * One pinch step: scales by rate around (x, y - topHeight), then clamps the shift against the
     * matrix's current translation. The width and height use currentScale, which the caller has
     * already updated.
     */
    private void changeSize(float x, float y, float rate) {
        imgMatrix.postScale(rate, rate);
        float subX = -(rate - 1) * (x);
        float subY = -(rate - 1) * (y - topHeight);
        float width = videoWidth * scaleX * currentScale;
        float height = videoHeight * scaleY * currentScale;
        float[] XY = getTranslateXY(imgMatrix);
        // y
        if (height > winHeight) {
            limitY1 = -(height - winHeight);
            limitY2 = 0;
            isMoveY = true;
            if (XY[1] + subY < limitY1) {
                subY = limitY1 - XY[1];
            }
            if (XY[1] + subY > limitY2) {
                subY = limitY2 - XY[1];
            }
        } else {
            isMoveY = false;
        }
        // x
        if (width > winWidth) {
            limitX1 = -(width - winWidth);
            limitX2 = 0;
            isMoveX = true;
            if (XY[0] + subX <= limitX1) {
                subX = limitX1 - XY[0];
            }
            if (XY[0] + subX >= limitX2) {
                subX = limitX2 - XY[0];
            }
        } else {
            isMoveX = false;
        }
        imgMatrix.postTranslate(subX, subY);
        // Only reports a zoomed state; isBig is never cleared here, because the caller's
        // at-or-below-1 branch resets it.
        if (currentScale > 1) {// 如果电子放大
            isBig = true;
            if (mCustomMethod != null) {
                mCustomMethod.customMethod(isBig);
            }
        }
    }

    /**
     * The x and y translation of the matrix.
     */
    private float[] getTranslateXY(Matrix m) {
        float[] values = new float[9];
        float[] XY = new float[2];
        // Only the two translation entries of the nine matrix values are returned.
        m.getValues(values);
        XY[0] = values[Matrix.MTRANS_X];
        XY[1] = values[Matrix.MTRANS_Y];
        return XY;
    }

    private float getDistance(MotionEvent ev) {
        float x = ev.getX(0) - ev.getX(1);
        float y = ev.getY(0) - ev.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    // 自定义方法，放大与缩小的时候执行
    public interface ICustomMethod {
        /**
         * Receives isBig after each double-tap toggle or pinch reset, and after pinch steps only
         * while zoomed; setInterceptZoom(false) resets the zoom without calling it.
         */
        void customMethod(Boolean isBig);

    }
}
