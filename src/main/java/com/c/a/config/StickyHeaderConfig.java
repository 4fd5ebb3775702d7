package com.c.a.config;

import android.graphics.Rect;

import com.c.a.decoration.OrientationProvider;
import com.sticky.headers.layout.HeaderLayoutHelper;

public final class StickyHeaderConfig {
   public final OrientationProvider decoration;
   public final HeaderLayoutHelper helper;
   /**
    * Shared scratch rectangle. Its contents are only valid until the next caller reuses it.
    */
   public final Rect tmpRect;

   public StickyHeaderConfig(OrientationProvider decoration) {
      this(decoration, new HeaderLayoutHelper());
   }

   /**
    * The public constructor always passes a fresh HeaderLayoutHelper.
    */
   private StickyHeaderConfig(OrientationProvider decoration, HeaderLayoutHelper helper) {
      this.tmpRect = new Rect();
      this.decoration = decoration;
      this.helper = helper;
   }
}
