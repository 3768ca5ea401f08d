package com.cyvevex.digipass.sdk.utils.qrcodescanner.obfuscated;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.View;

/*
 * This view draws a translucent overlay over the viewfinder and a cutout in the center of the screen
 */
public class ViewfinderOverlay extends View {

    public int width, height, size;
    public int left, right, top, bottom;
    public ShapeDrawable cutout, backdrop;

    public ViewfinderOverlay(Context context, int overlayColor) {
        super(context);

        // Shape that will appear at the center of the screen to show where the user should target the QR code
        cutout = new ShapeDrawable(new RectShape());
        // FILL_AND_STROKE with a stroke of 8 grows the cleared area about 4 pixels beyond the
        // bounds.
        cutout.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        cutout.getPaint().setStrokeWidth(8);
        cutout.getPaint().setAntiAlias(true);
        //This is to change the opacity of this shape, cutting out from the backdrop behind
        cutout.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));


        // RectShape that will fill the whole screen and have a translucid color to make the cutout stand out.
        backdrop = new ShapeDrawable(new RectShape());
        backdrop.getPaint().setColor(overlayColor);

        // Discard touches while this view is obscured by another window
        setFilterTouchesWhenObscured(true);
    }

    @Override
    public void onDraw(Canvas canvas) {
        //We get the width and height of this View.
        width = ((View) getParent()).getWidth();
        // Width above and height here are read from the parent, which must be a View, not from
        // this view.
        height = ((View) getParent()).getHeight();


        // First we get the largest and smallest value of the width and height
        int largeDimension = Math.max(width, height);
        int shortDimension = Math.min(width, height);

        // Compute the size of the cutout and the rect of the cutout in the middle of the screen
        size = (largeDimension / 2 > shortDimension ? shortDimension * 2 - 2 : largeDimension) / 2;
        // The square never exceeds the short side. 1080x1920 gives size 960 with left 60 and top
        // 480; 800x2000 gives 799.
        left = (width - size) / 2;
        top = (height - size) / 2;
        right = left + size;
        bottom = top + size;
        cutout.setBounds(left, top, right, bottom);

        //Set the rect of the whole overlay
        backdrop.setBounds(0, 0, width, height);


        // We now Draw everything.
        backdrop.draw(canvas);
        // The cutout paints with CLEAR, so it has to be drawn after the backdrop to erase a hole
        // in it.
        cutout.draw(canvas);
    }
}
