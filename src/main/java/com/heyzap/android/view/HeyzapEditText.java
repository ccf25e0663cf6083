/*
 * Wraps one EditText in a row that can also hold a lazily created submit button, and forwards most
 * setters to that entry. Setup in init styles the entry, reads custom XML attributes and wires the
 * keyboard action key to submit. The submit button uses the same submit path, which calls the
 * registered handler and then hides the soft keyboard. Input rules are installed as filters on the
 * entry, either through the accumulating list or by replacing them all in setMaxLength. Sizes are
 * kept in dp and scaled by display density when applied.
 */
package com.heyzap.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.method.TextKeyListener;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.heyzap.android.R;

import java.util.ArrayList;

public class HeyzapEditText extends LinearLayout{
	/**
	 * Public so callers can reach the entry directly; init creates it, so it is non-null once any
	 * constructor returns.
	 */
	public EditText textEntry;
	private Button submitButton;
	/**
	 * Set by setCancelHandler and invoked only from cancel.
	 */
	private CancelHandler cancelHandler;
	private SubmitHandler submitHandler;

	/**
	 * Except the text size, which is passed as sp, and the hint color, which is an opaque ARGB
	 * value, these are dp and get multiplied by density: on a 1.5 density screen
	 * TOP_BOTTOM_PADDING of 6 becomes 9 px and BUTTON_HEIGHT of 36 becomes 54 px.
	 */
	private static final int TOP_BOTTOM_PADDING = 6;
	private static final int TEXT_ENTRY_PADDING = 8;
	private static final int SIDE_PADDING = 8;
	private static final int TEXT_ENTRY_TEXT_SIZE = 15;
	private static final int TEXT_ENTRY_HINT_COLOR = 0xFF92989D;
	private static final int TEXT_ENTRY_HEIGHT = 38;
	private static final int BUTTON_HEIGHT = 36;
	private static final int BUTTON_WIDTH = 50;
	private static final int BUTTON_PADDING = 12;
	private static final int BUTTON_TOP_MARGIN = -1;
	private static final int BUTTON_LEFT_MARGIN = 6;
	private static final int ICON_PADDING = 8;
	
	private View focusStealer;
	/**
	 * Filters gathered by setLimitCharsToAlphaNumeric; each call appends one and reinstalls the
	 * whole list on the entry.
	 */
	private ArrayList<InputFilter> filters = new ArrayList<InputFilter>();
	
	/**
	 * Called with the entry itself when the action key or submit button submits, before the
	 * keyboard is hidden.
	 */
	public interface SubmitHandler {
		public void onSubmit(TextView v);
	}
	
	public interface CancelHandler {
		public void onCancel();
	}
	
	public HeyzapEditText(Context ctx) {
		super(ctx);
		init(null);
	}
	
	public HeyzapEditText(Context ctx, AttributeSet attr) {
		super(ctx, attr);
		init(attr);
	}
	
	/**
	 * Sets the left drawable and passes 0 for the other sides, so it also clears any accessory
	 * icon; setAccessoryIcon likewise clears this one.
	 */
	public void setIndicatorIcon(int resource) {
		textEntry.setCompoundDrawablesWithIntrinsicBounds(resource, 0, 0, 0);
	}
	
	public void setAccessoryIcon(int resource) {
		textEntry.setCompoundDrawablesWithIntrinsicBounds(0, 0, resource, 0);
	}
	
	public void setHint(String hintText) {
		textEntry.setHint(hintText);
	}
	
	public void setHintTextColor(int textColor) {
		textEntry.setHintTextColor(textColor);
	}
	
	public void addTextChangedListener(TextWatcher w) {
		textEntry.addTextChangedListener(w);
	}
	
	public void setSubmitHandler(SubmitHandler handler) {
		this.submitHandler = handler;
	}
	
	public void setCancelHandler(CancelHandler handler) {
		this.cancelHandler = handler;
	}
	
	public void setText(CharSequence text) {
		textEntry.setText(text);
	}
	
	public CharSequence getText() {
		return textEntry.getText();
	}
	
	public void setImeOptions(int options) {
		this.textEntry.setImeOptions(options);
	}
	
	public void setInputType(int type) {
		this.textEntry.setInputType(type);
	}
	
	public void setAsPasswordField() {
		this.textEntry.setTransformationMethod(new PasswordTransformationMethod());
	}
	
	public void setSingleLine() {
		textEntry.setSingleLine(true);
		textEntry.setGravity(Gravity.CENTER_VERTICAL);
	}
	
	/**
	 * Lengths of zero or less leave the current filters alone. Otherwise the entry gets exactly
	 * two filters, a length cap and a line-break rejector, replacing any installed earlier,
	 * including ones from setLimitCharsToAlphaNumeric.
	 */
	public void setMaxLength(int length) {
		if (length > 0) {
			InputFilter returnFilter = new InputFilter() {
				@Override
				public CharSequence filter(CharSequence source, int start,
						int end, Spanned dest, int dstart, int dend) {
					// Rejects the whole inserted chunk if any character is whitespace but not a
					// space character: a newline returns an empty replacement, while an ordinary
					// space passes; returning null keeps the input as typed.
					for (int i = start; i < end; i++) {
						char letter = source.charAt(i);
						if (Character.isWhitespace(letter)) {
							if (!Character.isSpaceChar(letter)) {
								return "";
							}
						}
					}
					return null;
				}
			};

			int mMaxLength = length;
			InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(mMaxLength);

			// The length filter comes first, so input is trimmed to the remaining room before the
			// whitespace check sees it.
			InputFilter[] filters = new InputFilter[]{lengthFilter, returnFilter};
			textEntry.setFilters(filters);
		}
	
	}

	public void setLimitCharsToAlphaNumeric() {
		// All or nothing: pasting "ab c" is dropped entirely because of the space rather than
		// trimmed to "abc".
		final InputFilter filter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
			{
				for (int i = start; i < end; i++) {
					if (!Character.isLetterOrDigit(source.charAt(i))) {
						return "";
					}
				}
				return null;
			}
		};
		
		filters.add(filter);
		
		// Installs the whole accumulated list at once because setFilters replaces the entry's
		// filters instead of adding to them.
		textEntry.setFilters(filters.toArray(new InputFilter[filters.size()]));
	}
	
	public void setMultiLine() {
		textEntry.setSingleLine(false);
		textEntry.setGravity(Gravity.TOP);
		// The Scroller and ScrollingMovementMethod let text beyond the visible lines scroll inside
		// the entry.
		textEntry.setScroller(new Scroller(this.getContext()));
		textEntry.setVerticalScrollBarEnabled(true);
		textEntry.setMovementMethod(new ScrollingMovementMethod());
	}
	
	public void setCursorVisible(boolean b) {
		textEntry.setCursorVisible(b);
	}
	
	public void setCursorAtEnd() {
		textEntry.setSelection(textEntry.getText().length());
	}
	public EditText getEditText() {
		return this.textEntry;
	}
	
	public void capitalizeSentences() {
		// Installs the sentence-capitalizing key listener only above API level 7; setCapitalize
		// below does the same without the check.
		if (Build.VERSION.SDK_INT > 7) {
			textEntry.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.SENTENCES, true));
		}
	}
	
	public void setCapitalize() {
		textEntry.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.SENTENCES, true));
	}
	
	public void showSubmitButton(String text) {
		final float scale = getContext().getResources().getDisplayMetrics().density;
		
		// The button is built and added only on the first call; later calls just change its label,
		// so it is never added twice.
		if (submitButton == null) {
			submitButton = new Button(getContext());
			submitButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Goes through the same submit path as the keyboard action and passes the
					// entry, not the button.
					HeyzapEditText.this.submit(textEntry);
				}
			});
			
			submitButton.setTextColor(0xEEFFFFFF);
			submitButton.setTextScaleX(1.1f);
			submitButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			submitButton.setPadding((int) (BUTTON_PADDING*scale), 0, (int) (BUTTON_PADDING*scale), 0);
			submitButton.setShadowLayer(2, 0, -1, 0xFF303030);
			submitButton.setBackgroundResource(R.drawable.btn_grey_drawable);
			// Width wraps the label and height is fixed at BUTTON_HEIGHT scaled; weight 0 leaves
			// the rest of the row to the entry's weight of 1.
			final LayoutParams buttonLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, (int) (BUTTON_HEIGHT * scale), 0);
			// The -1 dp top margin nudges the button up, and the left margin separates it from the
			// entry.
			buttonLayout.setMargins((int) (BUTTON_LEFT_MARGIN*scale), (int) (BUTTON_TOP_MARGIN*scale), 0, 0);
			addView(submitButton, buttonLayout);
		}
		
		submitButton.setText(text);
	}
	
	/**
	 * The keyboard is hidden whether or not a submit handler is set.
	 */
	private void submit(TextView v) {
		if (submitHandler != null) {
			this.submitHandler.onSubmit(v);
		}
		
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.textEntry.getWindowToken(), 0);
	}
	
	private void cancel() {
		if (cancelHandler != null) {
			this.cancelHandler.onCancel();
		}
		
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.textEntry.getWindowToken(), 0);
	}

	/**
	 * Order matters: the entry background is set before handleAttr so the alpha attribute has a
	 * drawable to act on, and the listener check reads imeOptions already taken from the attribute
	 * set.
	 */
	private void init(AttributeSet attr) {
		final float scale = getContext().getResources().getDisplayMetrics().density;
		setGravity(Gravity.TOP);
		setPadding((int)(SIDE_PADDING*scale), (int)(TOP_BOTTOM_PADDING*scale), (int)(SIDE_PADDING*scale), (int)(TOP_BOTTOM_PADDING*scale));
		
		//trick to get rid of the keyboard
		focusStealer = new View(getContext());
		focusStealer.setFocusable(true);
	    focusStealer.setFocusableInTouchMode(true);
	    // Added first as a zero-size child, so it takes no room in the row but is still focusable.
	    addView(focusStealer, new LayoutParams(0, 0));
		
		// Built from the same attribute set, so standard EditText XML attributes on this view also
		// reach the entry.
		textEntry = new EditText(getContext(), attr);
		
		textEntry.setId(View.NO_ID); // so the entry's state is not saved and restored by id
		textEntry.setBackgroundResource(R.drawable.text_input);
		textEntry.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_ENTRY_TEXT_SIZE);
		textEntry.setHintTextColor(TEXT_ENTRY_HINT_COLOR);
		textEntry.setCompoundDrawablePadding((int)(ICON_PADDING*scale));
		textEntry.setSingleLine(true);
		
		// Checked once here: when the XML sets IME_ACTION_NEXT no listener is attached and the
		// action key keeps its default behavior; later setImeOptions calls do not add or remove
		// the listener.
		if (textEntry.getImeOptions() != EditorInfo.IME_ACTION_NEXT) {
			textEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					// Submits only when the action id equals the entry's current imeOptions, so
					// IME_ACTION_DONE set through setImeOptions makes Done submit; other ids
					// return false and get default handling.
					if (actionId == HeyzapEditText.this.textEntry.getImeOptions()) {
						submit(v);
						return true;
					}
	
					return false;
				}
			});
		}
		
		textEntry.setMinHeight((int)(TEXT_ENTRY_HEIGHT*scale));
		handleAttr(attr);
		// Width 0 with weight 1 makes the entry take whatever width the row has left after the
		// focus view and any submit button.
		final LayoutParams textEntryLayout = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
		
		addView(textEntry, textEntryLayout);
	}
	
	public void setTextEntryBackgroundResource(int resource) {
		textEntry.setBackgroundResource(resource);
	}
	
	public void setTextEntryHeight(int height) {
		textEntry.setMinHeight(height);
	}
	
	public void setTextEntryMaxLines(int lines) {
		textEntry.setMaxLines(lines);
	}
	
	public void setFillParent() {
		// Keeps the weighted width but fills the parent's height.
		final LayoutParams textEntryLayout = new LayoutParams(0, LayoutParams.FILL_PARENT, 1);
		textEntry.setLayoutParams(textEntryLayout);
		
	}
	
	public void focus() {
		textEntry.requestFocus();
		// Selecting everything means the next keystroke replaces the existing text.
		textEntry.selectAll();
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(this.textEntry, 0);
	}
	
	public void unfocus() {
		textEntry.clearFocus();
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.textEntry.getWindowToken(), 0);
	}
	
	private void handleAttr(AttributeSet attr) {
		// Indexes follow the view's styleable order: 0 is the hint, 2 toggles the outer background
		// and 3 is the entry background alpha; index 1 is not read here.
		TypedArray a = getContext().obtainStyledAttributes(attr, R.styleable.HeyzapEditText, 0, 0);
		String hint = a.getString(0);
		
		if (hint != null) {
			textEntry.setHint(hint);
		}
		
		// Defaults to true, so the outer row background is drawn unless the attribute is set
		// false.
		Boolean showBackgroundDrawable = a.getBoolean(2, true);
		if (showBackgroundDrawable) {
			setBackgroundResource(R.drawable.bkg_text_input);
		}
		
		int backgroundAlpha = a.getInt(3, 255 );
		
		// Acts on the entry background set in init; alpha runs from 0 to 255, and the default of
		// 255 is fully opaque.
		textEntry.getBackground().setAlpha(backgroundAlpha);
		
		a.recycle();
	}
}
