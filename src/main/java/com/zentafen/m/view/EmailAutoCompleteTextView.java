/*
 * Suggests email addresses by keeping the typed local part and offering each of a list of domain
 * suffixes. Filtering runs once the text contains "@", passing the part from "@" onward to the
 * suffix adapter. The adapter renders each row as the current local part plus a suffix, and
 * replaceText builds the chosen value the same way. When focus arrives with text already present,
 * the view filters directly, using "@" alone if the text is a plain word of letters, digits and
 * underscores.
 */
package com.zentafen.m.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.zentafen.m.R;

public class EmailAutoCompleteTextView extends AppCompatAutoCompleteTextView
{
	/**
	 * Default suffixes; setEmailSufixs replaces both these and the adapter.
	 */
	private String[] suffixes = {"@qq.com", "@163.com", "@gmail.com", "@hotmail.com"};
	private SuffixAdapter suffixAdapter;
	private Context context;
	
	private class SuffixAdapter extends ArrayAdapter<String>
	{
		public SuffixAdapter(Context context, int textViewResourceId, String[] objects)
		{ super(context, textViewResourceId, objects); }
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Inflated with a null parent, so layout params from the item's root element are not
			// applied.
			if (convertView == null) convertView = LayoutInflater.from(getContext()).inflate(R.layout.register_auto_complete_item, null);
			TextView tv = convertView.findViewById(R.id.tv);
			String text = EmailAutoCompleteTextView.this.getText().toString();
			int index = text.indexOf("@");
			if (index != -1) text = text.substring(0, index); //如果有@字符,去掉后面的
			tv.setText(String.format("%s%s", text, getItem(position)));
			return convertView;
		}
	}
	
	public EmailAutoCompleteTextView(Context context)
	{
		super(context);
		this.context = context;
		setupView();
	}
	
	public EmailAutoCompleteTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		setupView();
	}
	
	public EmailAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
		setupView();
	}
	
	private void setupView()
	{
		suffixAdapter = new SuffixAdapter(context, R.layout.register_auto_complete_item, suffixes);
		setAdapter(suffixAdapter);
		// enoughToFilter below replaces the length-based check, so the "@" test, not this
		// threshold, decides when suggestions appear.
		setThreshold(1);
		setDropDownBackgroundDrawable(getResources().getDrawable(R.drawable.bg_circle_white_pop));
		setOnFocusChangeListener(new OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					String text = EmailAutoCompleteTextView.this.getText().toString();
					// Calling performFiltering directly skips enoughToFilter, so a plain name such
					// as "tom" still lists every suffix that starts with "@" on focus.
					if (!"".equals(text)) performFiltering(text, 0);
				}
			}
		});
	}
	
	@Override
	public boolean enoughToFilter()
	{
		//判断，当文字里有@时，即可弹出自动提示
		String text = this.getText().toString();
		if (text.contains("@")) return true;
		else return false;
	}
	
	@Override
	protected void performFiltering(CharSequence text, int keyCode)
	{
		String filterText = text.toString();
		int index = filterText.indexOf("@");
		if (index == -1)
		{
			// Without "@", only a word of letters, digits and underscores is filtered, using "@"
			// so every such suffix matches; anything else hides the list.
			if (filterText.matches("^[a-zA-Z0-9_]+$")) super.performFiltering("@", keyCode);
			else dismissDropDown(); //让这个当前不可见
		}
		else
		{
			// Only the part from "@" onward is the filter prefix, so "tom@ho" matches
			// "@hotmail.com".
			filterText = filterText.substring(index);
			super.performFiltering(filterText, keyCode);
		}
	}
	
	//当选中候选项时,执行此方法
	@Override
	protected void replaceText(CharSequence text)
	{
		String preText = this.getText().toString();
		int index = preText.indexOf("@");
		if (index != -1)
		{
			preText = preText.substring(0, index);
		}
		preText += text;
		super.replaceText(preText);
	}
	
	//设置自定义的邮箱尾缀,替换默认的尾缀
	public void setEmailSufixs(String[] emailSufixs)
	{
		{
			// Reassigning the array alone would not reach the existing adapter, so a new adapter
			// is built and set.
			suffixes = emailSufixs;
			suffixAdapter = new SuffixAdapter(context, R.layout.register_auto_complete_item, emailSufixs);
			setAdapter(suffixAdapter);
		}
	}
}
