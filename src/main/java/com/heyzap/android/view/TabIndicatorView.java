/*
 * Builds one equal-width cell of a tab bar, with a centered icon, a bottom glow and full-height
 * divider images at its left and right edges. Its look switches between selected and deselected in
 * drawableStateChanged, where a selected or pressed state counts as selected. The two states also
 * hide or show this tab's own dividers and the neighbouring dividers passed in as previousDivider
 * and nextDivider. The constructor picks icons, icon padding and divider images by TabType, then
 * applies the deselected look.
 */
package com.heyzap.android.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.heyzap.android.R;
import com.heyzap.android.util.Utils;

public class TabIndicatorView extends FrameLayout {
    /**
     * The constructor's switch maps each value to a normal icon, a selected icon, an icon top
     * padding and the divider images it draws.
     */
    public enum TabType {
        ACTIVITY,  GAMES,  PLAY, PEOPLE, YOU,
    }

    TabType type;
    /**
     * Dividers that belong to neighbouring views and are shared with this tab; either may be null,
     * and each null check below skips it.
     */
    ImageView previousDivider;
    ImageView nextDivider;
    ImageView leftDivider;
    ImageView rightDivider;
    ImageView icon;
    ImageView glow;
    LinearLayout container;

    int iconResource;
    int selectedIconResource;
    /**
     * Unscaled top padding for the icon, converted by Utils.getScaledSize when the icon is
     * created.
     */
    int iconTopPadding;

    /**
     * Pick the selected background in setSelected; left is tested first, so a tab with both flags
     * set gets the left-edge background.
     */
    boolean left = false;
    boolean right = false;

    public TabIndicatorView(Context context, boolean left, boolean right, ImageView previousDivider, ImageView nextDivider, TabType type) {
        super(context);
        this.previousDivider = previousDivider;
        this.nextDivider = nextDivider;
        this.type = type;

        leftDivider = new ImageView(this.getContext());
        rightDivider = new ImageView(this.getContext());
        // Both dividers take their image's width and the full tab height, pinned to opposite edges
        // by the gravities below.
        FrameLayout.LayoutParams leftLayout = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        FrameLayout.LayoutParams rightLayout = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        leftLayout.gravity=Gravity.LEFT|Gravity.CENTER_VERTICAL;
        rightLayout.gravity=Gravity.RIGHT|Gravity.CENTER_VERTICAL;
        this.addView(leftDivider, leftLayout);
        this.addView(rightDivider, rightLayout);

        // ACTIVITY gets only a right divider and YOU only a left one, so an ImageView with no
        // image draws nothing on the other side. PLAY uses one drawable for both states, so its
        // icon does not change on selection.
        switch(type) {
            case ACTIVITY:
                this.iconResource = R.drawable.tab_activity;
                this.selectedIconResource = R.drawable.tab_activity_sel;
                this.iconTopPadding = 3;
                rightDivider.setImageResource(R.drawable.tab_divider_light);
                break;
            case GAMES:
                this.iconResource = R.drawable.tab_games;
                this.selectedIconResource = R.drawable.tab_games_sel;
                this.iconTopPadding = 3;
                leftDivider.setImageResource(R.drawable.tab_divider_dark);
                rightDivider.setImageResource(R.drawable.tab_divider_dark);
                break;
            case PLAY:
                this.iconResource = R.drawable.z_button;
                this.selectedIconResource = R.drawable.z_button;
                this.iconTopPadding = 5;
                leftDivider.setImageResource(R.drawable.tab_divider_light);
                rightDivider.setImageResource(R.drawable.tab_divider_light);
                break;
            case PEOPLE:
                this.iconResource = R.drawable.tab_people;
                this.selectedIconResource = R.drawable.tab_people_sel;
                this.iconTopPadding = 2;
                leftDivider.setImageResource(R.drawable.tab_divider_dark);
                rightDivider.setImageResource(R.drawable.tab_divider_dark);
                break;
            case YOU:
                this.iconResource = R.drawable.tab_you;
                this.selectedIconResource = R.drawable.tab_you_sel;
                this.iconTopPadding = 2;
                leftDivider.setImageResource(R.drawable.tab_divider_light);
                break;
        }

        // These flags are read only in setSelected, so storing them after the switch still takes
        // effect.
        this.left = left;
        this.right = right;

        // Weight 1.0 lets a parent LinearLayout share free width evenly, for example five tabs
        // each get one fifth of the row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,1.0f);
        //need to set width equal 0 to force even distribution
        params.width = 0;
        this.setLayoutParams(params);

        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        p.gravity = Gravity.CENTER;

        icon = new ImageView(context);

        // Uses the iconTopPadding chosen in the switch, for example 5 for PLAY, so the switch must
        // run before this line.
        icon.setPadding(0, Utils.getScaledSize(iconTopPadding), 0, 0);

        this.addView(icon, p);


        // The glow stays hidden until setSelected and sits at the bottom center of the tab.
        glow = new ImageView(this.getContext());
        glow.setBackgroundResource(R.drawable.footer_glow);
        glow.setVisibility(View.GONE);

        FrameLayout.LayoutParams p1 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        p1.gravity = Gravity.BOTTOM | Gravity.CENTER;
        this.addView(glow, p1);

        // Gives the icon its first image and makes every divider visible, so a new tab starts
        // deselected.
        setDeselected();
    }

    /**
     * Shows the glow, picks an edge-specific or middle background, swaps in the selected icon and
     * hides all four dividers around the tab.
     */
    private void setSelected() {
        glow.setVisibility(View.VISIBLE);

        if (left) {
            this.setBackgroundResource(R.drawable.tab_bg_sel_left);
        }
        else if (right) {
            this.setBackgroundResource(R.drawable.tab_bg_sel_right);
        }
        else {
            this.setBackgroundResource(R.drawable.tab_bg_sel);
        }

        icon.setImageResource(selectedIconResource);

        if (previousDivider != null) previousDivider.setVisibility(View.GONE);
        leftDivider.setVisibility(View.GONE);
        rightDivider.setVisibility(View.GONE);
        if (nextDivider != null) nextDivider.setVisibility(View.GONE);
    }

    /**
     * Padding is reset to zero because setting a background drawable can apply that drawable's
     * padding to the view.
     */
    private void setDeselected() {
        glow.setVisibility(View.GONE);
        this.setBackgroundDrawable(null);
        this.setPadding(0,0,0,0);

        icon.setImageResource(iconResource);
        if (previousDivider != null) previousDivider.setVisibility(View.VISIBLE);
        leftDivider.setVisibility(View.VISIBLE);
        rightDivider.setVisibility(View.VISIBLE);
        if (nextDivider != null) nextDivider.setVisibility(View.VISIBLE);
    }

    @Override
    protected void drawableStateChanged() {
        // getDrawableState is read after the superclass has updated it, so it holds the current
        // states.
        super.drawableStateChanged();
        boolean isSelected = false;
        int[] drawableStates = getDrawableState();
        for (int i=0; i<drawableStates. length; i++) {
            // A pressed tab gets the selected look while pressed and returns to deselected when
            // released, unless it is also selected.
            if (drawableStates[i] == android.R.attr.state_selected ||
                    drawableStates[i] == android.R.attr.state_pressed) {
                isSelected = true;
                break;
            }
        }

        if (isSelected){
            setSelected();
        } else {
            setDeselected();
        }
    }

    public ImageView getLeftDivider() {
        return leftDivider;
    }

    public ImageView getRightDivider() {
        return rightDivider;
    }

    /**
     * Only stores the reference, so the new divider's visibility changes at the next state change.
     */
    public void setPreviousDivider(ImageView previousDivider) {
        this.previousDivider = previousDivider;
    }

    public void setNextDivider(ImageView nextDivider) {
        this.nextDivider = nextDivider;
    }
}
