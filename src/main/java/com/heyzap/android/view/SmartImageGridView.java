/*
 * Arranges added views in a fixed rows-by-columns grid built from horizontal LinearLayout rows
 * inside this vertical layout. add records views and marks the grid stale, and onLayout calls
 * drawGrid to rebuild the grid when the bounds change or the grid is stale. Sizes and spacing are
 * kept in unscaled units and passed through Utils.getScaledSize during the rebuild. Cells beyond
 * the added views get the placeholder if one is set, and views beyond rows × columns are not
 * shown.
 */
package com.heyzap.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.heyzap.android.R;
import com.heyzap.android.image.SmartImage;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.util.Utils;

import java.util.ArrayList;

public class SmartImageGridView extends LinearLayout {
	/**
	 * The defaults describe a 2 × 2 grid of 42-unit cells with 5 units between them.
	 */
	int gridColumns = 2;
	int gridRows = 2;
	int gridColumnWidth = 42;
	int gridRowHeight = 42;
	int gridSpacing = 5;

	ArrayList<OnClickListener> listeners = new ArrayList<OnClickListener>();


	private Drawable placeholderImage = null;
	private int placeholderImageResource = 0;

	private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
	Context context;

	public SmartImageGridView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// styleable indices: 0 columns, 1 rows, 2 inner spacing, 3 column width, 4 row height
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SmartImageGridView);
		// When an attribute is absent, the current field value is used as the default.
		int columns = a.getInt(0, this.gridColumns);
		int rows = a.getInt(1, this.gridRows);
		this.setDimensions(columns, rows);

		// Sizes are read as floats and truncated, so 42.7 becomes 42.
		int columnWidth = (int) a.getFloat(3, this.gridColumnWidth);
		int rowHeight = (int) a.getFloat(4, this.gridRowHeight);
		this.setColumnWidth(columnWidth);
		this.setRowHeight(rowHeight);

		int spacing = (int) a.getFloat(2, this.gridSpacing);
		this.setInnerSpacing(spacing);
	}

	public SmartImageGridView(Context context) {
		super(context);
	}

	/**
	 * Both forms are kept: the resource id goes to SmartImageViews from add, and the drawable
	 * fills empty cells in drawGrid.
	 */
	public void setPlaceholderResource(int resId){
		this.placeholderImageResource = resId;
		this.placeholderImage = this.getResources().getDrawable(resId);
	}

	public void setDimensions(int columns, int rows) {
		this.gridColumns = columns;
		this.gridRows = rows;
	}

	public void setInnerSpacing(int spacing){
		this.gridSpacing = spacing;
	}

	public void setScaleType(ImageView.ScaleType scaleType){
		this.scaleType = scaleType;
	}

	public void setColumnWidth(int width) {
		this.gridColumnWidth = width;
	}

	public void setRowHeight(int height) {
		this.gridRowHeight = height;
	}

	public void add(SmartImage smartImage, View.OnClickListener clickListener){
		SmartImageView imageView = new SmartImageView(this.getContext());
		imageView.setShowOverlayOnClick(true);
		imageView.setScaleType(scaleType);
		// The id is 0 when no placeholder was set.
		imageView.setImage(smartImage, Integer.valueOf(this.placeholderImageResource));
		add(imageView, clickListener);
	}

	private ArrayList<View> views = new ArrayList<View>();
	private boolean gridStale = false;
	public void add(View v, View.OnClickListener clickListener){
		// Records the view and asks for a layout. The grid is rebuilt on the next layout.
		views.add(v);
		gridStale = true;
		requestLayout();
		// A null listener leaves any listener already on the view in place.
		if(clickListener != null){
			v.setOnClickListener(clickListener);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// Rebuild only when bounds change or views were added, since drawGrid removes and recreates every row.
		if (changed || gridStale)
		{
			gridStale = false;
			drawGrid();
		}
		super.onLayout(changed, l, t, r, b);
	}

	/**
	 * position walks the cells in row-major order, so cell (row, col) takes views[row *
	 * gridColumns + col]. In a 2-column grid, row 1, column 0 gets view 2.
	 */
	private void drawGrid() {
		this.setOrientation(LinearLayout.VERTICAL);
		int position = 0;
		// the cells leave their old rows first, so that they can go into the new ones
		for (int i = 0; i < getChildCount(); i++) {
			((ViewGroup) getChildAt(i)).removeAllViews();
		}
		this.removeAllViews();
		for (int row = 0; row < gridRows; row++) {

			LinearLayout linearLayoutRow = new LinearLayout(this.getContext());
			linearLayoutRow.setOrientation(LinearLayout.HORIZONTAL);

			for (int col = 0; col < gridColumns; col++) {

				// Spacing goes only between cells: the first row gets no top margin and the first
				// column no left margin.
				int topMargin = row > 0 ? gridSpacing : 0;
				int leftMargin = col > 0 ? gridSpacing : 0;

				LayoutParams params = new LinearLayout.LayoutParams(
						Utils.getScaledSize(gridColumnWidth),
						Utils.getScaledSize(gridRowHeight));
				params.setMargins(Utils.getScaledSize(leftMargin),
						Utils.getScaledSize(topMargin), 0, 0);

				try {
					View v = views.get(position);
					linearLayoutRow.addView(v, params);
				} catch(IndexOutOfBoundsException e){
					// fill empty cells with the placeholder, if one is set
					if(this.placeholderImage != null){
						SmartImageView v = new SmartImageView(this.getContext());
						v.setImageDrawable(this.placeholderImage);
						linearLayoutRow.addView(v, params);
					}

				}

				position++;
			}
			addView(linearLayoutRow);

			// One delayed parent relayout is posted per row, so a 2-row grid queues two of them,
			// 100 ms after the rebuild.
			this.postDelayed(new Runnable() {

				@Override
				public void run() {
					getParent().requestLayout();

				}
			}, 100);
		}
	}

	private void onElementClick(View v) {
		// Expects the view's tag to be an Integer position into listeners. A missing listener at
		// that index is ignored.
		int position = (Integer) v.getTag();
		View.OnClickListener listener;
		try {
			listener = this.listeners.get(position);
		} catch (IndexOutOfBoundsException e) {
			return;
		}
		if (listener != null) {
			listener.onClick(v);
		}
	}


}
