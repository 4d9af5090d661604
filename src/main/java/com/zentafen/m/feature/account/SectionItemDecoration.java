/*
 * Draws grouped section headers for a RecyclerView of PhoneCode items, taking each position's
 * section from the sections list, so that list must be in the same order as the adapter's
 * positions. getItemOffsets reserves space above each item that starts a section (position 0, or
 * one whose section differs from the previous item's under TextUtils.equals), and onDraw paints a
 * divider and a header band with the section text into that space. When sticky is on, onDrawOver
 * paints the first visible item's header pinned at the top and pushes it up as the next section
 * arrives.
 */
package com.zentafen.m.feature.account;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zentafen.m.R;
import com.calneno.common.util.DensityUtils;

import java.util.List;

/**
 * 1. 如果是标签项，则在getItemOffsets中留出空间
 * 2. 留出空间后，在onDraw中 进行绘制，绘制控件包含 分割线和标签内容
 *
 * 如何判断View是否是一个Tag？
 * 如果我是第一项，那肯定是Tag
 * 其他项，如果和他上一项的section是不一样的,那么也是一个Tag
 * 判断两个字符串不相等，两者有一个为null便可。两者都为null属于相等
 */
public class SectionItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Held by reference and read on every layout and draw pass; setSections swaps in a new list.
     */
    private List<PhoneCode> sections;

    private int dividerHeight;
    private Paint dividerPaint;
    private int dividerColor;    // 分割线画笔颜色

    private int headerHeight;    // 标签高度
    private Paint headerPaint;    // 标签背景画笔
    private int headerColor;    // 标签背景颜色

    private int textColor;    // 内容颜色
    private int textSize;    // 内容大小
    private Rect textBounds;    // 内容区域
    private TextPaint textPaint;    // 内容画笔

    private boolean sticky;     // 是否显示吸顶

    /**
     * Sizes are converted from dp once: a 0.5 dp divider, a 40 dp header band and 14 dp text; the
     * opaque white header background hides items scrolling beneath the sticky header.
     */
    public SectionItemDecoration(Context context, List<PhoneCode> sections) {
        this.sections = sections;
        this.dividerHeight = DensityUtils.dp2px(0.5f);
        this.dividerColor = ContextCompat.getColor(context, R.color.line_color);
        this.dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.dividerPaint.setColor(dividerColor);

        this.headerHeight = DensityUtils.dp2px(40);
        this.headerColor = Color.WHITE;
        this.headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.headerPaint.setColor(headerColor);

        this.textSize = DensityUtils.dp2px(14);
        this.textColor = ContextCompat.getColor(context, R.color.textColor_99);
        this.textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        this.textPaint.setTextSize(textSize);
        this.textPaint.setColor(textColor);

        this.textBounds = new Rect();
    }

    /**
     * top is the child's outer edge including its top margin; the header fills the headerHeight
     * band above it, and except at position 0 a divider of dividerHeight sits above the header,
     * inset by the child's horizontal padding, matching the space from getItemOffsets.
     */
    private void drawSectionHeader(Canvas canvas, int l, int r, View child, RecyclerView.LayoutParams params, int position) {
        int top = child.getTop() - params.topMargin;

        if (position != 0) {
            canvas.drawRect(l + child.getPaddingLeft(),
                    top - headerHeight - dividerHeight,
                    r - child.getPaddingRight(),
                    top - headerHeight,
                    dividerPaint);
        }
        canvas.drawRect(l, top - headerHeight, r, top, headerPaint);

        CharSequence tag = sections.get(position).getSection();
        textPaint.getTextBounds(tag.toString(), 0, tag.length(), textBounds);
        // The baseline sits half the text height below the band's center, e.g. a 120 px band and
        // 30 px text put it 45 px above top; x is the child's left padding, not offset by l.
        canvas.drawText(tag, 0, tag.length(), child.getPaddingLeft(), top - (headerHeight / 2 - textBounds.height() / 2), textPaint);
    }

    public void setSections(List<PhoneCode> sections) {
        this.sections = sections;
    }

    public void setSticky(boolean sticky) {
        this.sticky = sticky;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();

        // 判断是否可以显示标签
        if (sections != null && !sections.isEmpty()) {
            // Positions outside the list, such as -1 for a view without a layout position, get no
            // space; e.g. with sections A, A, B position 1 gets nothing while position 2 gets
            // dividerHeight plus headerHeight.
            if (position <= sections.size() - 1 && position > -1) {
                // 条目前方留出 悬浮标题 或者 条目分割线 所占空间
                if (position == 0) {
                    // 第一个条目，留出悬浮标签位置的空间
                    outRect.set(0, headerHeight, 0, 0);

                } else if (!TextUtils.equals(sections.get(position).getSection(), sections.get(position - 1).getSection())) {
                    // 判断与上一个条目的内容是否一致，若不一致则留出悬浮标题位置的空间
                    outRect.set(0, dividerHeight + headerHeight, 0, 0);
                }
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(canvas, parent, state);
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        for (int index = 0; index < childCount; index++) {
            View childView = parent.getChildAt(index);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) childView.getLayoutParams();
            int position = params.getViewLayoutPosition();

            if (sections != null && !sections.isEmpty()) {
                // 排除不需要绘制区域
                if (position <= sections.size() - 1 && position > -1) {
                    // Only items given space in getItemOffsets get a header here, so drawing lands
                    // in reserved space.
                    if (position == 0) {
                        drawSectionHeader(canvas, left, right, childView, params, position);

                    } else if (!TextUtils.equals(sections.get(position).getSection(), sections.get(position - 1).getSection())) {
                        drawSectionHeader(canvas, left, right, childView, params, position);
                    }
                }
            }
        }
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (!sticky) {
            // 如果没有开启吸顶，则不进行处理
            return;
        }

        // The cast ties sticky mode to a LinearLayoutManager or its subclasses.
        LinearLayoutManager manager = (LinearLayoutManager) parent.getLayoutManager();
        int firstPosition = manager.findFirstVisibleItemPosition();
        // A negative position means no item is visible, e.g. an empty list.
        if (firstPosition < 0) {
            return;
        }

        if (sections != null && firstPosition < sections.size()) {
            CharSequence tag = sections.get(firstPosition).getSection();
            RecyclerView.ViewHolder holder = parent.findViewHolderForLayoutPosition(firstPosition);
            View itemView = holder.itemView;
            boolean flag = false;
            int nextPosition = firstPosition + 1;
            // When the next item starts a new section and the first item's bottom edge is above
            // headerHeight, the header shifts up by the gap; e.g. headerHeight 120 with the bottom
            // at 80 moves it up 40 px, so the next header seems to push it out.
            if (nextPosition < sections.size() && !TextUtils.equals(tag, sections.get(nextPosition).getSection())
                    && itemView.getHeight() + itemView.getTop() < headerHeight) {
                // save pairs with restore at the end only when flag is set, so the shift does not
                // carry into later drawing.
                canvas.save();
                flag = true;
                canvas.translate(0, itemView.getHeight() + itemView.getTop() - headerHeight);
            }

            canvas.drawRect(parent.getPaddingLeft(),
                    parent.getPaddingTop(),
                    parent.getRight() - parent.getPaddingRight(),
                    parent.getPaddingTop() + headerHeight,
                    headerPaint);

            textPaint.getTextBounds(tag.toString(), 0, tag.length(), textBounds);
            canvas.drawText(tag,
                    0,
                    tag.length(),
                    itemView.getPaddingLeft(),
                    parent.getPaddingTop() + headerHeight - (headerHeight / 2 - textBounds.height() / 2),
                    textPaint);
            if (flag) {
                canvas.restore();
            }
        }
    }
}
