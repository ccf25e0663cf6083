/*
 * Gives the web feed its own layouts for the loading spinner, the load-more row, an empty result
 * and a failed load, by overriding the factory methods the base WebFeedView calls. Only the empty
 * and failed states get their label text set here, and the failure text is always "No Internet
 * Connection".
 */
package com.heyzap.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.feedlette.ViewFeedlette;

public class DeviationWebFeedView extends WebFeedView {

  public DeviationWebFeedView(Context context) {
    super(context);
  }

  public DeviationWebFeedView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DeviationWebFeedView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public void setEmptyLoadedText(String text) {
    // A null text leaves any existing empty-state feedlette in place rather than replacing it.
    if (text == null) return;
    emptyLoadedFeedlette = new ViewFeedlette(this, R.layout.deviation_empty_state);
    TextView label = (TextView) emptyLoadedFeedlette.getView().findViewById(R.id.empty_text);
    label.setText(text);
  }

  @Override
  protected ViewFeedlette createLoadingFeedlette() {
    return new ViewFeedlette(this, R.layout.deviation_loading_spinner);
  }

  @Override
  protected View createLoadMoreView() {
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // attachToRoot is false, so the row gets this view's layout params but is not added here; the
    // caller places it.
    View v = inflater.inflate(R.layout.deviation_load_more, this, false);
    TextView vLoadingLabel = (TextView) v.findViewById(R.id.loading_label);
    vLoadingLabel.setText(moreText);

    return v;
  }

  @Override
  protected ViewFeedlette createEmptyFailedFeedlette() {
    ViewFeedlette f = new ViewFeedlette(this, R.layout.deviation_empty_state);
    TextView label = (TextView) f.getView().findViewById(R.id.empty_text);
    label.setText("No Internet Connection");
    return f;
  }
}
