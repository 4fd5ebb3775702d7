/*
 * Reports a RecyclerView's orientation and reverse-layout flag by reading them from its layout
 * manager, which must be a LinearLayoutManager or either query throws IllegalStateException.
 */
package com.c.a.decoration;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.timehop.stickyheadersrecyclerview.util.OrientationProvider;

public final class LinearOrientationDecoration implements OrientationProvider {
   @Override
   public final int getOrientation(RecyclerView recyclerView) {
      RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
      checkLinearLayoutManager(layoutManager);
      return ((LinearLayoutManager)layoutManager).getOrientation();
   }

   @Override
   public final boolean isReverseLayout(RecyclerView recyclerView) {
      RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
      checkLinearLayoutManager(layoutManager);
      return ((LinearLayoutManager)layoutManager).getReverseLayout();
   }

   /**
    * A null layout manager also fails this check, since instanceof is false for null, so the list
    * needs its manager set before these calls.
    */
   private static void checkLinearLayoutManager(RecyclerView.LayoutManager layoutManager) {
      if(!(layoutManager instanceof LinearLayoutManager)) {
         throw new IllegalStateException("StickyListHeadersDecoration can only be used with a LinearLayoutManager.");
      }
   }
}
