/*
 * A ViewPager that lets a TouchImageView under the finger take a horizontal drag while it can
 * still scroll, so the image pans before the page changes.
 */
package com.albeto.messenger.reader.image.process;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class ExtendedViewPager extends ViewPager {
   public ExtendedViewPager(Context context) {
      super(context);
   }

   public ExtendedViewPager(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   // Lets a zoomable image scroll itself before the pager takes the horizontal drag.
   @Override
   protected final boolean canScroll(View view, boolean checkView, int dx, int x, int y) {
      // The drag delta is negated to get the direction argument for canScrollHorizontally; views
      // of any other type use ViewPager's default check.
      return view instanceof TouchImageView?((TouchImageView)view).canScrollHorizontally(-dx):super.canScroll(view, checkView, dx, x, y);
   }
}
