package com.motorola.filemanager.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;

/**
 * Drag shadow of a long-pressed row: the row itself with a badge in its top right corner giving
 * the number of items being dragged.
 */
public class ShadowBuilder extends View.DragShadowBuilder {

    private final int mCount;
    private final float mBadgeRadius;
    private final Paint mBadgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ShadowBuilder(View view, int count, Context context) {
        super(view);
        mCount = count;
        float density = context.getResources().getDisplayMetrics().density;
        mBadgeRadius = 12 * density;
        mBadgePaint.setColor(Color.rgb(0x33, 0xb5, 0xe5));
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(12 * density);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setFakeBoldText(true);
    }

    @Override
    public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
        View view = getView();
        // The shadow must have a positive size even for a row that has not been laid out.
        int width = (view != null) ? Math.max(view.getWidth(), 1) : 1;
        int height = (view != null) ? Math.max(view.getHeight(), 1) : 1;
        shadowSize.set(width, height);
        shadowTouchPoint.set(width / 2, height / 2);
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
        View view = getView();
        if (view == null) {
            return;
        }
        view.draw(canvas);
        float cx = view.getWidth() - mBadgeRadius;
        float cy = mBadgeRadius;
        canvas.drawCircle(cx, cy, mBadgeRadius, mBadgePaint);
        // centre the text vertically on the badge
        float textY = cy - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        canvas.drawText(Integer.toString(mCount), cx, textY, mTextPaint);
    }
}
