package com.ralnoro.app.Views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Type ratio of the image
 */
public class ProportionalImageView extends ImageView
  {
    public ProportionalImageView(Context context)
      {
        super(context);
      }

    public ProportionalImageView(Context context, AttributeSet attrs)
      {
        super(context, attrs);
      }

    public ProportionalImageView(Context context, AttributeSet attrs, int defStyle)
      {
        super(context, attrs, defStyle);
      }

    /**Increase the size to ratio*/
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
      {
        final Drawable d = getDrawable();

        // A drawable with no intrinsic width, such as a colour, is measured as a plain image view.
        if (d != null && d.getIntrinsicWidth() > 0)
          {
            // Only the size of the width spec is used; the height spec is ignored whatever its
            // mode.
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            // Keeps the drawable's aspect ratio at the given width, multiplying before dividing to
            // keep integer precision: a 400x300 drawable at width 1080 gives 300*1080/400 = 810.
            final int height = d.getIntrinsicHeight() * width / d.getIntrinsicWidth();
            setMeasuredDimension(width, height);
          }
        else
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
  }
