/*
 * Arranges children left to right and wraps to a new row when the next child, margins included,
 * would pass the available width. onMeasure measures every child, groups the children into rows
 * and records each row's tallest height in rows and rowHeights. onLayout then places the children
 * from those lists, so it depends on the grouping from the latest measure pass. Children must
 * carry MarginLayoutParams, which the two generateLayoutParams overrides supply.
 */
package com.zentafen.m.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FlowLayout extends ViewGroup
{
	/**
	 * Children per row, rebuilt on every measure; rowHeights holds the matching heights, vertical
	 * margins included.
	 */
	private List<List<View>> rows = new ArrayList<>();
	private List<Integer> rowHeights = new ArrayList<>();

	public FlowLayout(Context context)
	{ this(context, null); }

	public FlowLayout(Context context, AttributeSet attrs)
	{ this(context, attrs, 0); }

	public FlowLayout(Context context, AttributeSet attrs, int defStyleAttr)
	{ super(context, attrs, defStyleAttr); }

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs)
	{ return new MarginLayoutParams(getContext(), attrs); }

	@Override
	protected LayoutParams generateDefaultLayoutParams()
	{ return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); }

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// Rows stack down from the top padding, each as tall as its tallest child plus margins;
		// shorter children stay aligned to the top of their row.
		int topPos = getPaddingTop();
		int rowCount = rows.size();
		for (int i = 0; i < rowCount; i++)
		{
			int rowHeight = rowHeights.get(i);
			int leftPos = getPaddingLeft();
			List<View> point = rows.get(i);
			int size = point.size();
			for (int j = 0; j < size; j++)
			{
				View child = point.get(j);
				ViewGroup.MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
				int childLeft = leftPos + lp.leftMargin;
				int childTop = topPos + lp.topMargin;
				child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
				// Moves past the child and both of its horizontal margins.
				leftPos += child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			}
			topPos += rowHeight;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Sets only a provisional size; setMeasuredDimension at the end decides the final one.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Cleared first so a repeated measure pass does not add the rows twice.
		rows.clear();
		rowHeights.clear();

		int selfMaxWidth = 0;
		int selfMaxHeight = 0;

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// The available row width excludes horizontal padding.
		int widthSize = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();

		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		selfMaxWidth += getPaddingLeft();
		selfMaxWidth += getPaddingRight();
		selfMaxHeight += getPaddingTop();
		selfMaxHeight += getPaddingBottom();

		// 子View总是逐行排布；宽或高为精确值时该方向直接使用给定尺寸，否则按排布结果计算
		{
			List<View> point = new ArrayList<>();
			int lineMaxWidth = 0;
			int lineMaxHeight = 0;
			int childCount = getChildCount();
			for (int i = 0; i < childCount; i++)
			{
				View child = getChildAt(i);
				// Children are measured against this layout's own specs; measureChild takes out
				// this layout's padding but not the child's margins.
				measureChild(child, widthMeasureSpec, heightMeasureSpec);
				MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
				int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
				int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
				// With 300 px available and children 120, 120 and 100 wide, the third would make
				// 340, so row one closes at 240 and the third child starts row two. If the first
				// child is already wider than the row, an empty row of height 0 is recorded before
				// it.
				if (lineMaxWidth + childWidth > widthSize)
				{
					// A closed row counts as at least the full available width, so once any row
					// wraps, the measured width reaches the whole width plus padding.
					selfMaxWidth = Math.max(selfMaxWidth, Math.max(lineMaxWidth, widthSize) + getPaddingLeft() + getPaddingRight());
					selfMaxHeight += lineMaxHeight;
					rowHeights.add(lineMaxHeight);
					rows.add(point);
					point = new ArrayList<>();
					point.add(child);
					lineMaxWidth = childWidth;
					lineMaxHeight = childHeight;
				}
				else
				{
					lineMaxWidth += childWidth;
					lineMaxHeight = Math.max(lineMaxHeight, childHeight);
					point.add(child);
				}
				// The last child closes the final row. With no children, no row is added and the
				// size is just the padding.
				if (i == childCount - 1)
				{
					rows.add(point);
					selfMaxWidth = Math.max(lineMaxWidth + getPaddingLeft() + getPaddingRight(), selfMaxWidth);
					selfMaxHeight += lineMaxHeight;
					rowHeights.add(lineMaxHeight);
				}
			}
			// Only EXACTLY keeps the parent's size; AT_MOST and UNSPECIFIED both take the computed
			// size.
			if (widthMode != MeasureSpec.EXACTLY)
			{
				widthSize = selfMaxWidth;
			}
			else
			{
				// Restores the full width including padding, since widthSize had the padding
				// removed above.
				widthSize = MeasureSpec.getSize(widthMeasureSpec);
			}
			if (heightMode != MeasureSpec.EXACTLY)
			{
				heightSize = selfMaxHeight;
			}
		}
		setMeasuredDimension(widthSize, heightSize);
	}

	@Override
	public void removeAllViews()
	{
		// Clears the row lists too, so they hold no removed children until the next measure.
		super.removeAllViews();
		rows.clear();
		rowHeights.clear();
	}
}
