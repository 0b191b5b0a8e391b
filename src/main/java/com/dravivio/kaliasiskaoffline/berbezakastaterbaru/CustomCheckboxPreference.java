/*
 * A checkbox preference whose title may wrap over several lines instead of being kept to one line;
 * its constructors only pass their arguments on to CheckBoxPreference, and the change is made each
 * time a row is bound.
 */
package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference
{
	public CustomCheckboxPreference(Context context)
	{
		super(context);
	}
	
	public CustomCheckboxPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
        super(context, attrs, defStyleAttr, defStyleRes);
    }
	
	@Override
	public final void onBindViewHolder(PreferenceViewHolder view)
	{
		// The super call binds the row's views first, and the title change follows; since this
		// runs on every bind, a reused row also gets its multi-line title.
		super.onBindViewHolder(view);
		// Only layouts with android.R.id.title are changed. If it is missing, title is null and
		// nothing happens.
		TextView title = (TextView)view.findViewById(android.R.id.title);
		if(title != null)
			title.setSingleLine(false);
	}
}
