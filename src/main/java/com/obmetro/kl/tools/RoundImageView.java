/*
 * Clips an ImageView's drawing to a rounded rectangle before the image is drawn. onLayout caches
 * the view's size in width and height. onDraw uses those cached values to trace four straight
 * edges joined by quadratic corner curves, clips the canvas to that path, and only then lets
 * ImageView draw, so everything outside the path is cut away. Below API 18 the view draws in a
 * software layer so the path clip takes effect.
 */
package com.obmetro.kl.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

@SuppressLint("AppCompatCustomView")
public class RoundImageView extends ImageView {

    float width, height;
    private int leftTopRadius;
    private int leftBottomRadius;
    private int rightTopRadius;
    private int rightBottomRadius;

    private int radius;

    private int defaultRadius = 0;

    public RoundImageView(Context context) {
        this(context, null);
    }

    public RoundImageView(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }


    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 硬件加速兼容
        if (Build.VERSION.SDK_INT < 18) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        width = getWidth();
        height = getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The four corner radii are reset to a fixed 10 px on every draw, so any other value held
        // in these fields is overwritten here.
        leftTopRadius = 10;
        rightTopRadius = 10;
        rightBottomRadius = 10;
        leftBottomRadius = 10;


            // widthRadius and heightRadius are the room the corners need along each axis; with
            // every radius at 10 both are 20, so a view narrower than 20 px or at most 20 px tall
            // skips the clip and draws with square corners.
            int widthRadius = Math.max(leftTopRadius, leftBottomRadius)
                    + Math.max(rightTopRadius, rightBottomRadius);
            int heightRadius = Math.max(leftTopRadius, rightTopRadius)
                    + Math.max(leftBottomRadius, rightBottomRadius);
            if (width >= widthRadius && height > heightRadius) {
                Path rectBorder = new Path();
                rectBorder.moveTo(leftTopRadius, 0); //左上角起点移动
                rectBorder.lineTo(width - rightTopRadius, 0); //上边界移动
                rectBorder.quadTo(width, 0, width, rightTopRadius); //右上角曲线
                rectBorder.lineTo(width, height - rightBottomRadius); //右边界移动
                rectBorder.quadTo(width, height, width - rightBottomRadius, height); //右下角曲线
                rectBorder.lineTo(leftBottomRadius, height); //左下角边界移动
                rectBorder.quadTo(0, height, 0, height - leftBottomRadius); //左下角曲线
                rectBorder.lineTo(0, leftTopRadius); //左边界移动到左上角起点
                // Each corner uses the rectangle's own corner point as the control point, giving a
                // curve from the end of one edge to the start of the next.
                rectBorder.quadTo(0, 0, leftTopRadius, 0); //左上角曲线
                canvas.clipPath(rectBorder);//设置可视区域
            }


        super.onDraw(canvas);
    }
}
