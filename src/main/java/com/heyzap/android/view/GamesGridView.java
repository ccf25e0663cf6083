/*
 * A fixed grid of game icons with names, drawn as a horizontal row of vertical columns. Callers
 * add games and optional listeners with add, which keeps the two lists index-aligned. drawGrid
 * runs on a changed layout, discards every cell and rebuilds them. Each cell's position tag links
 * it back to its game and listener. Icons and names load on a background thread and are applied on
 * the UI thread. Cells with no game show the placeholder, and taps on them are ignored.
 */
package com.heyzap.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.heyzap.android.R;
import com.heyzap.android.activity.HeyzapActivity;
import com.heyzap.android.image.Filters;
import com.heyzap.android.image.SmartImage;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.Game;
import com.heyzap.android.util.Logger;
import com.heyzap.android.util.Utils;

import java.util.ArrayList;

public class GamesGridView extends LinearLayout {
  Context context;
  int gridColumns = 2;
  int gridRows = 2;
  /**
   * The column width, row height and spacing are unscaled sizes. drawGrid passes each one through
   * Utils.getScaledSize.
   */
  int gridColumnWidth = 42;
  int gridRowHeight = 42;
  int gridSpacing = 5;

  ArrayList<Game> items = new ArrayList<Game>();
  ArrayList<GridOnClickListener> listeners = new ArrayList<GridOnClickListener>();

  private Drawable placeholderImage = null;
  private int placeholderImageResource = 0;
  private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;

  public GamesGridView(Context context) {
    super(context);
  }

  public GamesGridView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // The styleable indices are read as 0 for columns, 1 for rows, 2 for spacing, 3 for column
    // width and 4 for row height. Any attribute that is absent keeps the field default.
    TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SmartImageGridView);

    int numCols = attributes.getInt(0, gridColumns);
    int numRows = attributes.getInt(1, gridRows);
    this.setDimensions(numCols, numRows);

    float colWidth = attributes.getFloat(3, gridColumnWidth);
    float rowHeight = attributes.getFloat(4, gridRowHeight);

    this.setColumnWidth((int) colWidth);
    this.setRowHeight((int) rowHeight);

    float innerSpacing = attributes.getFloat(2, gridSpacing);
    this.setInnerSpacing((int) innerSpacing);
  }

  public void setPlaceholderResource(int imageResource) {
    placeholderImageResource = imageResource;
    // The drawable is loaded once here. drawGrid shows it in cells that have no game.
    placeholderImage = getResources().getDrawable(placeholderImageResource);
  }

  public void setDimensions(int columns, int rows) {
    gridColumns = columns;
    gridRows = rows;
  }

  public void setInnerSpacing(int spacing) {
    gridSpacing = spacing;
  }

  public void setScaleType(ImageView.ScaleType scaleType) {
    this.scaleType = scaleType;
  }

  public void setColumnWidth(int width) {
    gridColumnWidth = width;
  }

  public void setRowHeight(int height) {
    gridRowHeight = height;
  }

  public void add(Game game, GridOnClickListener listener) {
    items.add(game);
    if (listener != null) {
      // The listener goes in at the game's index. A null listener still takes its slot, so the
      // indices of items and listeners stay aligned.
      listeners.add(items.size() - 1, listener);
    } else {
      listeners.add(null);
    }
  }

  /**
   * This does not redraw. The grid only changes on the next changed layout or on a direct drawGrid
   * call.
   */
  public void clear() {
    items.clear();
    listeners.clear();
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    Logger.log(changed);
    // The grid is rebuilt only when the size or position changed, because drawGrid throws away and
    // recreates every cell.
    if (changed) {
      drawGrid();
    }
    super.onLayout(changed, l, t, r, b);
  }

  public void drawGrid() {
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    LinearLayout linearLayoutMain;

    linearLayoutMain = this;
    linearLayoutMain.setOrientation(HORIZONTAL);

    int position = 0;

    // All old columns are removed first, so repeated draws don't stack grids.
    this.removeAllViews();

    // Positions fill each column top to bottom before moving right. For example, in a 2x2 grid
    // column 0 holds positions 0 and 1, and column 1 holds positions 2 and 3. A cell's position is
    // i*gridRows+j.
    for (int i = 0; i < gridColumns; i++) {
      LinearLayout linearLayoutCol = new LinearLayout(getContext());
      linearLayoutCol.setOrientation(LinearLayout.VERTICAL);

      for (int j = 0; j < gridRows; j++) {

        FrameLayout layout = new FrameLayout(getContext());

        // Create a new ImageView and set the image
        layout.setTag(position);
        final SmartImageView imageView = new SmartImageView(getContext());

        layout.addView(imageView);
        imageView.setShowOverlayOnClick(true);
        // The position tag is how onElementClick and onElementLongClick find this cell's listener.
        imageView.setTag(position);
        imageView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            onElementClick(v);
          }
        });
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
          @Override
          public boolean onLongClick(View v) {
            onElementLongClick(v);
            // Returning true consumes the long press, so no click follows it.
            return true;
          }
        });

        final HeyzapTextView textView = new HeyzapTextView(getContext());
        textView.setTag(position);
        layout.addView(textView);


        try {
          // This throws IndexOutOfBoundsException when there are fewer games than cells, and that
          // sends the cell to the placeholder branch.
          final Game game = items.get(position);
          // The name and icon are fetched off the UI thread. The view updates are posted back
          // through runOnUiThread, so the context must be a HeyzapActivity.
          new Thread(new Runnable(){
            @Override
            public void run() {
              final String gameName = game.getName();
              final SmartImage icon = game.getPackageIcon();
              icon.addFilter(new Filters.StreamGameIconFilter(65));
              ((HeyzapActivity)getContext()).runOnUiThread(new Runnable(){
                public void run() {
                  Logger.log("setting image...");
                  imageView.setImage(icon);
                  imageView.getParent().requestLayout();
                  textView.setText(gameName);
                }
              });
            }
          }).start();
        } catch (IndexOutOfBoundsException e) {
          // If there's no icon to set, set the placeholder.
          if (placeholderImage != null) {
            Logger.log("SETTING PLACEHOLDER.");
            imageView.setImageDrawable(placeholderImage);
          }
        } finally {
          // Only inner edges get spacing. With spacing 5, the top-left cell has no margins, and
          // the cell below it gets a top margin of 5 scaled.
          int marginTop = (j > 0) ? gridSpacing : 0;
          int marginLeft = (i > 0) ? gridSpacing : 0;

          LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Utils.getScaledSize(gridColumnWidth), Utils.getScaledSize(gridRowHeight));
          layoutParams.setMargins(Utils.getScaledSize(marginLeft), Utils.getScaledSize(marginTop), 0, 0);

          // This runs in finally, so filled cells and placeholder cells are both added with the
          // same size.
          linearLayoutCol.addView(layout, layoutParams);
        }

        position++;
      }


      linearLayoutMain.addView(linearLayoutCol);
    }
  }

  private void onElementClick(View v) {
    GridOnClickListener listener = null;
    final int position = (Integer) v.getTag();
    try {
      listener = listeners.get(position);
      // A position with no listener slot, or with a null listener, ignores the tap.
      if (listener == null) return;
    } catch (IndexOutOfBoundsException e) {

      return;
    }
    listener.onClick(v);
  }

  private void onElementLongClick(View v) {
    GridOnClickListener listener = null;
    final int position = (Integer) v.getTag();
    try {
      listener = listeners.get(position);
      if (listener == null) return;
    } catch (IndexOutOfBoundsException e) {

      return;
    }
    listener.onLongClick(v);
  }

  /**
   * An abstract class with empty defaults, so a subclass overrides only the click or long-click it
   * handles.
   */
  public static abstract class GridOnClickListener {

    public void onClick(View v) {
    }

    public void onLongClick(View v) {
    }
  }

  private class RetrieveIconTask extends AsyncTask<SmartImageView, SmartImage, SmartImage> {
    SmartImageView imageView = null;

    protected void onProgressUpdate(SmartImage image) {
      this.imageView.setImage(image);
    }

    protected void onPostExecute(Boolean bool) {

    }

    @Override
    protected SmartImage doInBackground(SmartImageView... params) {
      imageView = params[0];
      // The game is looked up by the image view's position tag, and its icon is returned from the
      // background thread.
      Game game = items.get((Integer) imageView.getTag());
      return game.getIcon();
    }

  }
}
