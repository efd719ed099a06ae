/*
 * Paints a full ring and a quarter arc in the same rectangle, and turns the arc by moving its
 * start angle from an animator. The SDK singleton supplies stroke width and colours once at
 * construction, but the size at each measure. A later change in the SDK therefore alters only the
 * size of an existing view.
 */
package com.belretra.esignsdk.h5.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

import com.belretra.esignsdk.EsignSdk;

/**
 * 加载圈：底圈 circleColor，转动的弧 arcColor，大小 circleSize(px)、线宽 circleWidth 取自 EsignSdk；颜色为 0 时用默认色
 */
public class LoadingCircularRing extends View {

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rectF = new RectF();
    private ValueAnimator animator;
    private float startAngle = 0;

    public LoadingCircularRing(Context context) {
        this(context, null);
    }

    public LoadingCircularRing(Context context, AttributeSet attrs) {
        super(context, attrs);
        EsignSdk sdk = EsignSdk.getInstance();
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(sdk.getCircleWidth());
        // Colour values are resource ids: 0 means unset and falls back to a built-in colour, and
        // any other id is resolved through ContextCompat.
        circlePaint.setColor(sdk.getCircleColor() != 0 ? ContextCompat.getColor(context, sdk.getCircleColor()) : Color.LTGRAY);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(sdk.getCircleWidth());
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(sdk.getArcColor() != 0 ? ContextCompat.getColor(context, sdk.getArcColor()) : Color.BLUE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = EsignSdk.getInstance().getCircleSize();
        // Measure specs are ignored, so parent constraints such as match_parent cannot change the
        // square size.
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A stroke is centred on its path, so insetting by half its width keeps it inside the
        // view. For example, width 8 on a 100px view gives a rectangle from 4 to 96.
        float half = circlePaint.getStrokeWidth() / 2;
        rectF.set(half, half, getWidth() - half, getHeight() - half);
        // Angle 0 is at three o'clock and drawArc sweeps clockwise; false leaves out lines to the
        // centre.
        canvas.drawArc(rectF, 0, 360, false, circlePaint);
        canvas.drawArc(rectF, startAngle, 90, false, arcPaint);
    }

    public void startAnim() {
        // Cancels any running animator first, so repeated calls never leave two animators driving
        // the view.
        stopAnim();
        animator = ValueAnimator.ofFloat(0f, 360f);
        // One full turn per second at an even speed, repeating until stopAnim.
        animator.setDuration(1000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            // Each frame stores the new angle, and invalidate causes onDraw to paint the arc
            // there.
            startAngle = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public void stopAnim() {
        if (animator != null) {
            animator.cancel();
            // Nulled so the next startAnim builds a fresh animator; startAngle keeps its last
            // value, so the arc stays where it stopped.
            animator = null;
        }
    }
}
