/*
 * Lays out a row of single-character input boxes for entering a code and reports the combined text
 * as it changes. The constructor creates each box from styled attributes and wires it back to this
 * layout for text, key, focus, selection and context-menu events. A box's id equals its index, and
 * focusIndex, updated whenever a box gains focus, is the shared position the other handlers start
 * from. Typing moves focus forward, backspace clears and moves back, and pasting a string of
 * exactly count characters fills every box at once; after each text change notifyInput tells the
 * listener whether all boxes are filled.
 */
package com.zentafen.m.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zentafen.m.R;
import com.calneno.common.util.ClipboardUtils;
import com.calneno.common.util.TimeUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;

public class CaptchaLayout extends LinearLayout implements TextWatcher, View.OnKeyListener, View.OnFocusChangeListener,
		XEditText.OnTextContextMenuListener, XEditText.OnSelectionChangedListener
{
	
	/**
	 * Source-retention marker with no members; it carries nothing at runtime.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface InputMode {}
	
	//显示数字键盘.默认
	private static final int INPUT_TYPE_NUMBER = 0;
	private static final int INPUT_TYPE_NUMBER_PASSWORD = 1;
	private static final int INPUT_TYPE_TEXT = 2;
	private static final int INPUT_TYPE_TEXT_PASSWORD = 3;
	
	private Context context;
	/**
	 * One entry per box, refreshed in notifyInput and passed to the listener; createInputs sizes
	 * it to count.
	 */
	private Editable[] texts;
	/**
	 * Index of the box that last gained focus, copied from the view id that setupInput assigns;
	 * starts at 0.
	 */
	private int focusIndex;
	private int count; // 文本框个数
	private int itemWidth;
	private int itemHeight;
	private int itemBackground; // 文本框的背景
	private int inputMode; // 文本框数字键盘:0,数字密码:1,文本:2,文本密码:3
	private int textColor;
	private float textSize;
	
	private int cursorDrawable;
	private long lastDeleteTime = 0;//记录上次点击删除的时间
	
	public CaptchaLayout(Context context){ this(context, null); }
	
	public CaptchaLayout(Context context, AttributeSet attrs)
	{ this(context, attrs, 0); }
	
	public CaptchaLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
		// Attributes are read by position in the styleable array, so indices 0 to 7 must match
		// where each CaptchaLayout attribute sits in that array.
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CaptchaLayout);
		count = array.getInteger(1, 4);
		// A zero or negative count falls back to 4, so the layout always has at least one box.
		if (count <= 0) count = 4;
		itemWidth = array.getDimensionPixelSize(7, dpToPx(context, 64));
		itemHeight = array.getDimensionPixelSize(2, dpToPx(context, 80));
		itemBackground = array.getResourceId(0, R.drawable.selector_bg_input_captcha);
		inputMode = array.getInt(3, INPUT_TYPE_NUMBER);
		textColor = array.getColor(4, Color.BLACK);
		// Text size defaults to half the item height. For example, 80 dp at density 2 is 160 px,
		// which gives 80 px text.
		textSize = array.getDimensionPixelSize(6, itemHeight / 2);
		cursorDrawable = array.getResourceId(5, R.drawable.input_cursor);
		array.recycle();
		// The boxes must exist before any handler runs, because every handler indexes the children
		// directly.
		createInputs();
	}
	
	/**
	 * Removes one character per backspace: it empties the focused box if it has text, otherwise
	 * the box before it. Presses within 100 ms of the previous one are dropped and restart the
	 * timer. onKey ignores the key action, so when the down and up of one press arrive within 100
	 * ms, only one deletion happens.
	 */
	private void handleBackspace()
	{
		long ct = TimeUtil.currentTimeMillis();
		if (ct - lastDeleteTime <= 100)
		{
			lastDeleteTime = ct;
			return;
		}
		XEditText curInput;
		// Scans back from focusIndex for the box that actually holds focus. If none does, nothing
		// is cleared and only the timestamp updates.
		for (int i = focusIndex; i >= 0; i--)
		{
			curInput = (XEditText) getChildAt(i);
			if (!curInput.hasFocus()) continue;
			int j = i;
			if (curInput.getText().length() > 0)
			{
				curInput.setText("");
				curInput.setSelected(false);
			}
			else if (--j >= 0)
			{
				XEditText prevInput = (XEditText) getChildAt(j);
				if (prevInput.getText().length() > 0)
				{
					prevInput.setText("");
					prevInput.setSelected(false);
				}
			}
			// 向前找到最近一个仍有内容的文本框
			while (--j >= 0 && ((XEditText) getChildAt(j)).getText().length() <= 0) { }
			// With boxes "1","2","3","" and focus on box 3, box 2 is cleared, the scan stops at
			// box 1, and focus lands on box 2, the first empty slot. With all boxes empty, j falls
			// to -1 and focus goes to box 0.
			int target = j >= 0 ? j : 0;
			if (((XEditText) getChildAt(target)).getText().length() > 0) target++;
			getChildAt(target).requestFocus();
			break;
		}
		lastDeleteTime = ct;
	}
	
	/**
	 * Rechecks every box, so completeness is correct whichever box changed. onInputComplete fires
	 * after onInputChanged each time a change leaves all boxes filled.
	 */
	private void notifyInput()
	{
		boolean complete = true;
		for (int i = 0; i < count; i++)
		{
			XEditText et = (XEditText) getChildAt(i);
			if (complete && et.length() == 0) complete = false;
			Editable text = et.getText();
			texts[i] = text;
		}
		if (inputListener != null)
		{
			inputListener.onInputChanged(texts, complete);
			if (complete)
			{
				StringBuilder sb = new StringBuilder();
				// Joins the boxes in order: with count 4 and boxes 1, 2, 3, 4, the listener
				// receives "1234".
				for (int i = 0; i < count; i++) sb.append(texts[i]);
				inputListener.onInputComplete(sb.toString());
			}
		}
	}
	
	/**
	 * Adding 0.5 before truncating rounds to the nearest pixel; 64 dp at density 1.5 gives 96.5,
	 * which truncates to 96.
	 */
	private int dpToPx(Context context, float dpVal)
	{ return (int) (dpVal * context.getResources().getDisplayMetrics().density + 0.5f); }
	
	/**
	 * Children are added in index order, so getChildAt(i) returns box i with id i, which the rest
	 * of the class relies on.
	 */
	private void createInputs()
	{
		XEditText et;
		for (int i = 0; i < count; i++)
		{
			et = new XEditText(context);
			setupInput(et, i);
			addView(et);
			if (i == 0) et.setFocusable(true);
		}
		texts = new Editable[count];
	}
	
	//set every editText
	private void setupInput(XEditText et, int id)
	{
		LayoutParams lp = new LayoutParams(itemWidth, itemHeight);
		lp.gravity = Gravity.CENTER;
		et.setLayoutParams(lp);
		et.setGravity(Gravity.CENTER);
		// The id doubles as the box index; onFocusChange copies it into focusIndex.
		et.setId(id);
		et.setCursorVisible(true);
		et.setMaxEms(1);
		et.setTextColor(textColor);
		et.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		et.setMaxLines(1);
		InputFilter[] filterArray = new InputFilter[1];
		// Caps each box at one character, so a multi-character paste cannot land in a single box
		// and is instead handled by onTextContextMenu.
		filterArray[0] = new InputFilter.LengthFilter(1);
		et.setFilters(filterArray);
		et.setBackgroundResource(itemBackground);
		// An inputMode outside 0 to 3 gives TYPE_NULL, which opens no soft keyboard.
		switch (inputMode)
		{
			case INPUT_TYPE_NUMBER:
				et.setInputType(InputType.TYPE_CLASS_NUMBER); // 数字键盘
				break;
			case INPUT_TYPE_NUMBER_PASSWORD:
				et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD); // 数字密码
				break;
			case INPUT_TYPE_TEXT_PASSWORD:
				et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); // 普通密码,文本键盘
				break;
			case INPUT_TYPE_TEXT:
				et.setInputType(InputType.TYPE_CLASS_TEXT); // 普通文本键盘键盘
				break;
			default:
				et.setInputType(InputType.TYPE_NULL); // 无输入类型
		}
		et.setPadding(0, 0, 0, 0);
		
		try // 设置光标样式
		{
			// Sets the cursor drawable through TextView's private field by reflection. If that
			// fails, the exception is printed and the platform cursor remains.
			Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
			f.setAccessible(true);
			f.set(et, cursorDrawable);
		} catch (Exception e)
		{ e.printStackTrace(); }
		
		// All five listeners point at this layout, so one set of handlers serves every box and has
		// to find the box by index or by the view passed in.
		et.addTextChangedListener(this);
		et.setOnKeyListener(this);
		et.setOnSelectionChangedListener(this);
		et.setOnFocusChangeListener(this);
		et.setOnTextContextMenuListener(this);
	}
	
	/**
	 * Moves focus from the focused box to the next one, and a focused last box keeps its focus.
	 * The flag stops a second advance within the same call, because after the move the next box
	 * also reports hasFocus.
	 */
	private void focusNext()
	{
		boolean focused = false;
		for (int i = focusIndex; i < count; i++)
		{
			XEditText et = (XEditText) getChildAt(i);
			if (!focused && et.hasFocus() && i + 1 < count)
			{
				((XEditText) getChildAt(i + 1)).requestFocus();
				focused = true;
			}
		}
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{ }
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{ }
	
	@Override
	public void afterTextChanged(Editable s)
	{
		// Runs for a change in any box but reads the box at focusIndex, assuming the change was in
		// the focused box. setSelected marks a filled box for its background state. setText calls
		// elsewhere in this class also land here, so every programmatic clear or fill is reported
		// through notifyInput.
		XEditText et = (XEditText) getChildAt(focusIndex);
		et.setSelected(et.getText().length() > 0);
		// An emptied box does not move focus; handleBackspace does that.
		if (s.length() > 0) focusNext();
		notifyInput();
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		// Returns false so the key still reaches the box. The handler runs for both the down and
		// the up event of a key.
		if (keyCode == KeyEvent.KEYCODE_DEL) handleBackspace();
		return false;
	}
	
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params)
	{
		// Only XEditText children are accepted; any other view, including one declared inside this
		// layout in XML, is silently dropped, so every child can be cast.
		if (child instanceof XEditText) super.addView(child, index, params);
	}
	
	public interface InputListener
	{
		void onInputComplete(String capTcha);
		
		void onInputChanged(Editable[] capTchas, boolean isComplete);
	}
	
	private InputListener inputListener;
	
	public void setOnInputListener(InputListener listener)
	{ inputListener = listener; }
	
	/**
	 * clear all texts in EditText and focus default;
	 */
	public void clearAll()
	{
		XEditText et;
		for (int i = count - 1; i >= 0; i--)
		{
			et = (XEditText) getChildAt(i);
			if (et.getText().length() > 0)
			{
				et.setText("");
				et.setSelected(false);
			}
		}
		// Focus always returns to the first box.
		getChildAt(0).requestFocus();
	}
	
	@Override
	public void setEnabled(boolean enabled)
	{
		// Enables or disables each box rather than the layout itself.
		int count = getChildCount();
		for (int i = 0; i < count; i++)
			getChildAt(i).setEnabled(enabled);
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		// Losing focus leaves focusIndex unchanged, so it still names the last focused box.
		if (hasFocus) focusIndex = v.getId();
	}
	
	private void fillText(@NonNull String text)
	{
		((XEditText) getChildAt(count - 1)).setText("");
		// Needs text of at least count characters, which fillFromSequence guarantees. Each setText
		// runs afterTextChanged, so notifyInput reports once per box, and the last one triggers
		// onInputComplete.
		for (int i = 0; i < count; i++)
		{
			XEditText et = (XEditText) getChildAt(i);
			et.setText(String.valueOf(text.charAt(i)));
			et.setSelected(true);
		}
		getChildAt(count - 1).requestFocus();
	}
	
	/**
	 * Accepts text only if, with all whitespace removed, it has exactly count characters, and in
	 * the two numeric modes only digits. With 4 boxes, "12 34" becomes "1234" and fills the boxes,
	 * while "12345", or "12a4" in number mode, returns false.
	 */
	private boolean fillFromSequence(CharSequence content)
	{
		if (TextUtils.isEmpty(content)) return false;
		String seq = content.toString().replaceAll("\\s+", "");
		if (seq.length() != count) return false;
		if (inputMode == INPUT_TYPE_NUMBER || inputMode == INPUT_TYPE_NUMBER_PASSWORD)
			if (!seq.matches("^\\d+$")) return false;
		fillText(seq);
		return true;
	}
	
	@Override
	public boolean onTextContextMenu(XEditText v, int keyCode, boolean isPasted, CharSequence pasted)
	{
		// When the box reports pasted text, whether the fill succeeded decides if the event is
		// consumed.
		if (isPasted) return fillFromSequence(pasted);
		// For a paste menu item, the clipboard is read here and the event is always consumed; a
		// failed fill only refocuses the box from touch. Other menu items return false and keep
		// their default behaviour.
		if (keyCode == android.R.id.paste || keyCode == android.R.id.pasteAsPlainText)
		{
			CharSequence clip = ClipboardUtils.getText();
			if (!fillFromSequence(clip)) v.requestFocusFromTouch();
			return true;
		}
		return false;
	}
	
	@Override
	public void onSelectionChanged(XEditText v, int oldSelectStart, int oldSelectEnd, int selectStart, int selectEnd)
	{
		// Moves a caret at position 0 of a filled box to the end, so tapping a box that holds "5"
		// leaves the caret after the digit; any exception from setSelection is ignored.
		if (selectStart == 0 && selectEnd == 0)
		{
			int textLen = v.getText().length();
			if (textLen > 0)
			{
				try { v.setSelection(textLen); }
				catch (Exception ignored) { }
			}
		}
	}
}
