/*
 * Bundles an orientation provider with a dimension calculator and a Rect for sticky-header code to
 * share, all fixed at construction.
 */
package com.c.a.config;

import android.graphics.Rect;

import com.timehop.stickyheadersrecyclerview.calculation.DimensionCalculator;
import com.timehop.stickyheadersrecyclerview.util.OrientationProvider;

public final class StickyHeaderConfig {
   public final OrientationProvider decoration;
   public final DimensionCalculator helper;
   public final Rect tmpRect;

   public StickyHeaderConfig(OrientationProvider decoration) {
      this(decoration, new DimensionCalculator());
   }

   /**
    * The public constructor always passes a fresh DimensionCalculator.
    */
   private StickyHeaderConfig(OrientationProvider decoration, DimensionCalculator helper) {
      // One Rect is created per config and shared by whatever uses this instance.
      this.tmpRect = new Rect();
      this.decoration = decoration;
      this.helper = helper;
   }
}
