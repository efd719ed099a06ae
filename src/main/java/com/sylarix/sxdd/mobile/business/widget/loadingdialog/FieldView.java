/*
 * Draws a stroked circle with a cross inside it, white by default and sized to the smaller side of
 * the view. In dynamic mode, each onDraw grows the circle's arc by speed percent, then extends the
 * first diagonal, then the second, and calls invalidate() to request the next frame. Once the
 * second diagonal is complete, the DrawFinishListener is called on that frame and on every later
 * one. In static mode, the whole figure is drawn at once and the listener is called on every draw.
 */
package com.sylarix.sxdd.mobile.business.widget.loadingdialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class FieldView extends View {

    private Paint mPaint;
    private RectF rectF;
    private int line1_x;//第一条斜线已绘制的长度
    private int line2_x;//同line1_x
    private int mWidth = 0;
    private float mPadding = 0;
    private float mDx;//斜线的总长度
    private float mMin;//左上角的点
    private float mMax;//右下角的点

    private boolean drawEveryTime = true;
    private int speed = 2;//数字越大，速度越快
    int progress = 0;// 动画百分比
    private DrawFinishListener listener;

    public FieldView(Context context) {
        this(context, null);
    }

    public FieldView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FieldView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The 3dp padding is also the stroke width, and insetting the circle by it keeps the
        // stroke inside the view.
        mPadding = SizeUtils.dip2px(context, 3);
        initPaint();

    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (getMeasuredWidth() > getMeasuredHeight()) {
            mWidth = getMeasuredHeight();
        } else {
            mWidth = getMeasuredWidth();
        }
        // For a 100px square, mMin is 30, mMax is 70 and mDx is 40, so each diagonal crosses the
        // central 40px square from corner to corner.
        rectF = new RectF(mPadding, mPadding, mWidth - mPadding, mWidth - mPadding);
        mDx = mWidth * 2 / 5.0F;
        mMin = mWidth * 3 / 10.0F;
        mMax = mWidth * 7 / 10.0F;
    }

    private void initPaint() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(mPadding);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        if(drawEveryTime){
            drawDynamic(canvas);
        }else{
            drawStatic(canvas);
            if(listener!=null){
                listener.dispatchFinishEvent(this);
            }

        }
    }

    private void drawDynamic(Canvas canvas){
        if (progress < 100) {
            // Progress can pass 100 when speed does not divide 100: speed 3 stops at 102, and the
            // integer sweep 102*360/100 = 367 still draws the full circle.
            progress = progress + speed;
        }
        // 总角度360度
        canvas.drawArc(rectF, 235, progress * 360 / 100, false, mPaint);

        if (progress >= 100) {

            //绘制第一条斜线
            //第一条斜线长度超过mDx后不再增加
            if (line1_x <= mDx) {
                line1_x = line1_x + speed;
            }

            canvas.drawLine(mMin, mMin, mMin + line1_x, mMin + line1_x, mPaint);

            //绘制第二条斜线
            //当第一条斜线没有封闭的时候，第二条斜线绘制的长度始终为0。
            if (line1_x > mDx) {
                //第二条斜线长度超过mDx后不再增加
                if (line2_x <= mDx)
                    line2_x = line2_x + speed;
                canvas.drawLine(mMax, mMin, mMax - line2_x, mMin + line2_x, mPaint);
                if(line2_x>mDx){
                    if(listener!=null){
                        listener.dispatchFinishEvent(this);
                    }
                }
            }

        }
        // The next frame is requested every time, so the view keeps redrawing after the animation
        // has finished.
        invalidate();
    }

    private void drawStatic(Canvas canvas){
        canvas.drawArc(rectF, 0, 360, false, mPaint);
        canvas.drawLine(mMin, mMin,mMax, mMax, mPaint);
        canvas.drawLine(mMax, mMin, mMin, mMax, mPaint);
    }

    private void reDraw() {
        line1_x = 0;
        line2_x = 0;
        progress = 0;
    }

    public void setDrawDynamic(boolean drawDynamic){
        this.drawEveryTime = drawDynamic;
    }

    public void setSpeed(int speed){
        this.speed = speed;
    }

    public void setDrawColor(int color){
        mPaint.setColor(color);
    }

    public void setOnDrawFinishListener(DrawFinishListener listener){
        this.listener = listener;
    }

}
