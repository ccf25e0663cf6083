/*
 * Text view helpers: the XML constructor applies the typeface named by the view's styled
 * attribute, and the HTML helpers turn strings into styled text, optionally with links that
 * highlight when tapped.
 */
package com.heyzap.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.util.FontUtils;

/**
 * TextView that takes its font from the heyzap typeface attribute (a file name under assets/fonts)
 * and shows HTML text.
 */
public class HeyzapTextView extends TextView {

	public HeyzapTextView(Context context) {
		// Built from code, no typeface attribute is read and the default font stays.
		super(context);
	}

	public HeyzapTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HeyzapTextView);
		String typeface = a.getString(R.styleable.HeyzapTextView_typeface);
		if (typeface != null) {
			setTypeface(FontUtils.getTypeface(context, typeface));
		}
		// Recycled after reading, as every obtained TypedArray must be.
		a.recycle();
	}

	public static Spannable makeHtmlText(String html) {
		// Wrapped in a SpannableString so that spans, such as the link highlight, can later be
		// added to the text and removed from it.
		return new SpannableString(Html.fromHtml(html));
	}

	/**
	 * A value of 0 or less lifts the limit. A limited text ends with an ellipsis.
	 */
	public static void setMaxLines(TextView textView, int maxLines) {
		if (maxLines > 0) {
			textView.setMaxLines(maxLines);
			textView.setEllipsize(TextUtils.TruncateAt.END);
		} else {
			// Integer.MAX_VALUE stands for no limit, and dropping the ellipsis keeps an unlimited
			// text from being cut.
			textView.setMaxLines(Integer.MAX_VALUE);
			textView.setEllipsize(null);
		}
	}

	/**
	 * Plain strings are read as HTML; spanned text is shown as is. With clickableLinks the links in
	 * the text open on tap; without it the view's movement method is left as it was.
	 */
	public void setHtmlText(CharSequence text, boolean clickableLinks) {
		setText(text instanceof Spanned ? text : makeHtmlText(text.toString()));
		if (clickableLinks) {
			setMovementMethod(HighlightingLinkMovementMethod.getInstance());
		}
	}
}
