/*
 * Builds, measures, lays out and caches header views for a sticky-header RecyclerView, keyed by
 * the adapter's header id for each position. getHeader asks the adapter for a view only on a cache
 * miss, sizes it from the list's dimensions, padding and the orientation provider's answer, then
 * stores it. invalidate empties the cache so the next lookups rebuild. Positions that share a
 * header id share one view.
 */
package com.c.a.header;

import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.timehop.stickyheadersrecyclerview.caching.HeaderProvider;
import com.timehop.stickyheadersrecyclerview.util.OrientationProvider;

public final class HeaderViewFactory implements HeaderProvider {
   private final StickyRecyclerHeadersAdapter adapter;
   private final LongSparseArray<View> viewCache = new LongSparseArray<>();
   private final OrientationProvider orientationProvider;

   public HeaderViewFactory(StickyRecyclerHeadersAdapter adapter, OrientationProvider orientationProvider) {
      this.adapter = adapter;
      this.orientationProvider = orientationProvider;
   }

   @Override
   public final View getHeader(RecyclerView recyclerView, int position) {
      long headerId = adapter.getHeaderId(position);
      View headerView = this.viewCache.get(headerId);
      // A cached view is returned as is. Call invalidate() when header contents change, or stale
      // views keep being drawn.
      if(headerView == null) {
         RecyclerView.ViewHolder headerViewHolder = adapter.onCreateHeaderViewHolder(recyclerView);
         // The view is bound with the first position requested for this id, and later positions
         // with the same id reuse that binding.
         adapter.onBindHeaderViewHolder(headerViewHolder, position);
         headerView = headerViewHolder.itemView;
         if(headerView.getLayoutParams() == null) {
            // A header without layout params wraps in both directions.
            headerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
         }

         int widthSpec;
         int heightSpec;
         int horizontalPadding;
         int childWidth;
         // Exact size across the list, unbounded along its scroll direction.
         if(this.orientationProvider.getOrientation(recyclerView) == LinearLayoutManager.VERTICAL) {
            widthSpec = View.MeasureSpec.makeMeasureSpec(recyclerView.getWidth(), View.MeasureSpec.EXACTLY);
            // With an UNSPECIFIED parent spec, a header with a fixed height gets exactly that
            // height, and a wrap or match header is left unconstrained.
            heightSpec = View.MeasureSpec.makeMeasureSpec(recyclerView.getHeight(), View.MeasureSpec.UNSPECIFIED);
         } else {
            widthSpec = View.MeasureSpec.makeMeasureSpec(recyclerView.getWidth(), View.MeasureSpec.UNSPECIFIED);
            heightSpec = View.MeasureSpec.makeMeasureSpec(recyclerView.getHeight(), View.MeasureSpec.EXACTLY);
         }

         // getChildMeasureSpec subtracts the padding: for example, in a 1080 px wide vertical list
         // with 16 px left and right padding, a MATCH_PARENT header is measured at exactly 1048 px
         // and a WRAP_CONTENT one at most 1048 px.
         horizontalPadding = recyclerView.getPaddingLeft() + recyclerView.getPaddingRight();
         childWidth = headerView.getLayoutParams().width;
         headerView.measure(ViewGroup.getChildMeasureSpec(widthSpec, horizontalPadding, childWidth), ViewGroup.getChildMeasureSpec(heightSpec, recyclerView.getPaddingTop() + recyclerView.getPaddingBottom(), headerView.getLayoutParams().height));
         // The view is positioned at (0, 0) with its measured size, so its bounds match the
         // measurement.
         headerView.layout(0, 0, headerView.getMeasuredWidth(), headerView.getMeasuredHeight());
         this.viewCache.put(headerId, headerView);
      }

      return headerView;
   }

   @Override
   public final void invalidate() {
      this.viewCache.clear();
   }
}
