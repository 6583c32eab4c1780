/*
 * A toolbar that inflates a layout with two twin slots: a left and right primary button, a left
 * and right secondary button, and two text views. Which member of each twin is visible is the only
 * record of the toolbar's state. applyState writes the new label into the hidden twin and slides
 * the visible one out while the twin slides in. The getters and click-listener setters then act on
 * whichever twin is visible, so listeners must be set again after each state change.
 */
package com.fenronia.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class DFToolBar extends RelativeLayout {

    /**
     * Each pair is swapped by applyState, so which field is on screen changes over time; use the
     * getters rather than these fields to reach the visible widget.
     */
    private Button primaryLeftButton, primaryRightButton;
    private Button secondaryLeftButton, secondaryRightButton;
    private TextView primaryText;
    private TextView secondaryText;

    public DFToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout is inflated into this view itself, so the findViewById lookups below find its
        // children; they must follow this call or they return null.
        LayoutInflater.from(context).inflate(R.layout.toolbar_layout, this);

        // Set up the sub-views
        this.primaryLeftButton = (Button)this.findViewById(R.id.primary_left_button);
        this.primaryRightButton = (Button)this.findViewById(R.id.primary_right_button);
        this.secondaryLeftButton = (Button)this.findViewById(R.id.secondary_left_button);
        this.secondaryRightButton = (Button)this.findViewById(R.id.secondary_right_button);
        this.primaryText = (TextView)this.findViewById(R.id.primary_text);
        this.secondaryText = (TextView)this.findViewById(R.id.secondary_text);

        // Apply the default size
        this.applyDimensions();
    }

    /**
     * Utilises a slide transition to swap state in the toolbar.
     * @param state the state to transition to.
     */
    final void applyState(ToolBarButton state) {

        // Primary button
        Button currentPrimaryButton;
        Button newPrimaryButton;
        // Picks the visible button as the one to slide out and its hidden twin as the one to slide
        // in. If neither is visible, nothing slides out and the left button comes in. The left
        // button is tested first, so it wins if both are visible.
        if (this.primaryLeftButton.getVisibility() == View.VISIBLE) {
            currentPrimaryButton = this.primaryLeftButton;
            newPrimaryButton = this.primaryRightButton;
        } else if (this.primaryRightButton.getVisibility() == View.VISIBLE) {
            currentPrimaryButton = this.primaryRightButton;
            newPrimaryButton = this.primaryLeftButton;
        } else {
            currentPrimaryButton = null;
            newPrimaryButton = this.primaryLeftButton;
        }
        // A zero id means the state has no primary button. The incoming side is dropped, but the
        // outgoing button keeps its value, so it still slides out and is hidden.
        if (state.primaryButtonTextId != 0) {
            // Only set the text if the resource being referenced is different
            String newText = this.getContext().getResources().getString(state.primaryButtonTextId);
            String existingText = (currentPrimaryButton != null) ? currentPrimaryButton.getText().toString() : null;
            // Strings are compared after resolving the resource, so two different ids with the
            // same text also count as unchanged. For example, if "Back" is visible and the state
            // also resolves to "Back", both sides are set to null and the button neither animates
            // nor swaps.
            if (existingText != null && existingText.equals(newText)) {
                newPrimaryButton = null;
                currentPrimaryButton = null;
            } else {
                // The label goes onto the hidden twin before it is made visible, so the outgoing
                // button keeps its old text while it animates away.
                newPrimaryButton.setText(state.primaryButtonTextId);
            }
        } else {
            newPrimaryButton = null;
        }

        // Text
        TextView currentPrimaryText;
        TextView newPrimaryText;
        // The same twin selection as for the primary button. The secondary text view is the hidden
        // partner of the primary text, not a separate line. When neither is visible, the primary
        // text view is the one brought in.
        if (this.primaryText.getVisibility() == View.VISIBLE) {
            currentPrimaryText = this.primaryText;
            newPrimaryText = this.secondaryText;
        } else if (this.secondaryText.getVisibility() == View.VISIBLE) {
            currentPrimaryText = this.secondaryText;
            newPrimaryText = this.primaryText;
        } else {
            currentPrimaryText = null;
            newPrimaryText = this.primaryText;
        }
        // A zero textId hides the current text without showing another. Matching text leaves both
        // views untouched.
        if (state.textId != 0) {
            // Only set the text if the resource being referenced is different
            String existingText = null;
            String newText = this.getContext().getResources().getString(state.textId);
            if (currentPrimaryText != null) {
                existingText = currentPrimaryText.getText().toString();
            }
            if (existingText != null && existingText.equals(newText)) {
                newPrimaryText = null;
                currentPrimaryText = null;
            } else {
                newPrimaryText.setText(state.textId);
            }
        } else {
            newPrimaryText = null;
        }

        // Secondary button
        Button currentSecondaryButton;
        Button newSecondaryButton;
        if (this.secondaryLeftButton.getVisibility() == View.VISIBLE) {
            currentSecondaryButton = this.secondaryLeftButton;
            newSecondaryButton = this.secondaryRightButton;
        } else if (this.secondaryRightButton.getVisibility() == View.VISIBLE) {
            currentSecondaryButton = this.secondaryRightButton;
            newSecondaryButton = this.secondaryLeftButton;
        } else {
            currentSecondaryButton = null;
            newSecondaryButton = this.secondaryLeftButton;
        }
        // The same rules as the primary button: zero hides the current secondary button, and
        // matching resolved text leaves it in place.
        if (state.secondaryButtonTextId != 0) {
            // Only set the text if the resource being referenced is different
            String newText = this.getContext().getResources().getString(state.secondaryButtonTextId);
            String existingText = (currentSecondaryButton != null) ? currentSecondaryButton.getText().toString() : null;
            if (existingText != null && existingText.equals(newText)) {
                newSecondaryButton = null;
                currentSecondaryButton = null;
            } else
                newSecondaryButton.setText(state.secondaryButtonTextId);
        } else {
            newSecondaryButton = null;
        }

        // Create the animations to use according to the direction
        Animation out = null, in = null;
        // The out and in animations are loaded again on every call. If the direction is none of
        // the three listed here, both stay null.
        if (state.direction == SlideDirection.RIGHT_TO_LEFT) {
            out = AnimationUtils.loadAnimation(this.getContext(), R.anim.popup_to_left_out);
            in = AnimationUtils.loadAnimation(this.getContext(), R.anim.popup_to_left_in);
        } else if (state.direction == SlideDirection.LEFT_TO_RIGHT) {
            out = AnimationUtils.loadAnimation(this.getContext(), R.anim.popup_to_right_out);
            in = AnimationUtils.loadAnimation(this.getContext(), R.anim.popup_to_right_in);
        } else if (state.direction == SlideDirection.HOLD_GROUND) {
            out = AnimationUtils.loadAnimation(this.getContext(), R.anim.popup_static_out);
            in = AnimationUtils.loadAnimation(this.getContext(), R.anim.popup_static_in);
        }

        // Apply animations
        if (currentPrimaryButton != null) {
            // Each outgoing view gets the out animation and each incoming view gets the in
            // animation. The visibility set right after is the lasting state that the getters and
            // a later applyState read.
            currentPrimaryButton.startAnimation(out);
            currentPrimaryButton.setVisibility(View.GONE);
        }
        if (newPrimaryButton != null) {
            newPrimaryButton.startAnimation(in);
            newPrimaryButton.setVisibility(View.VISIBLE);
        }
        if (currentPrimaryText != null) {
            currentPrimaryText.startAnimation(out);
            currentPrimaryText.setVisibility(View.GONE);
        }
        if (newPrimaryText != null) {
            newPrimaryText.startAnimation(in);
            newPrimaryText.setVisibility(View.VISIBLE);
        }
        if (currentSecondaryButton != null) {
            currentSecondaryButton.startAnimation(out);
            currentSecondaryButton.setVisibility(View.GONE);
        }
        if (newSecondaryButton != null) {
            newSecondaryButton.startAnimation(in);
            newSecondaryButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the click listener for the visible primary button.
     * @param listener the click listener to handle events.
     */
    public final void setLeftClickListener(OnClickListener listener) {
        // The listener is attached only to the primary button visible at call time. After the next
        // applyState swap, the newly visible twin keeps whatever listener it had before, so this
        // needs calling again.
        if (this.primaryLeftButton.getVisibility() == View.VISIBLE)
            this.primaryLeftButton.setOnClickListener(listener);
        else if (this.primaryRightButton.getVisibility() == View.VISIBLE)
            this.primaryRightButton.setOnClickListener(listener);
    }

    /**
     * Sets the click listener for the visible secondary button.
     * @param listener the click listener to handle events.
     */
    public final void setRightClickListener(OnClickListener listener) {
        // Same rule as setLeftClickListener, for the secondary pair. If neither secondary button
        // is visible, the listener is dropped without effect.
        if (this.secondaryLeftButton.getVisibility() == View.VISIBLE)
            this.secondaryLeftButton.setOnClickListener(listener);
        else if (this.secondaryRightButton.getVisibility() == View.VISIBLE)
            this.secondaryRightButton.setOnClickListener(listener);
    }

    /**
     * Returns the primary button.
     * @return a {@link Button} containing the primary button widget.
     */
    public final Button getPrimaryButton() {
        // The left button is checked first. The result is null when the last applied state had a
        // zero primaryButtonTextId, which hid both twins.
        if (this.primaryLeftButton.getVisibility() == View.VISIBLE)
            return (this.primaryLeftButton);
        else if (this.primaryRightButton.getVisibility() == View.VISIBLE)
            return (this.primaryRightButton);
        return (null);
    }

    /**
     * Returns the secondary button.
     * @return a {@link Button} containing the secondary button widget.
     */
    public final Button getSecondaryButton() {
        // Returns the visible twin of the secondary pair, or null when neither is shown.
        if (this.secondaryLeftButton.getVisibility() == View.VISIBLE)
            return (this.secondaryLeftButton);
        else if (this.secondaryRightButton.getVisibility() == View.VISIBLE)
            return (this.secondaryRightButton);
        return (null);
    }

    /**
     * Returns the primary text.
     * @return a {@link TextView} containing the primary text widget.
     */
    public final TextView getPrimaryText() {
        // The result may be the secondaryText field, because the two text views alternate as the
        // single visible title.
        if (this.primaryText.getVisibility() == View.VISIBLE)
            return (this.primaryText);
        else if (this.secondaryText.getVisibility() == View.VISIBLE)
            return (this.secondaryText);
        return (null);
    }

    /**
     * Applies dimensions to the toolbar based on the configured size parameters.
     */
    public final void applyDimensions() {

        // Change the toolbar height
        int tbHeight = this.getContext().getResources().getDimensionPixelSize(R.dimen.df_toolbar_height);
        // The layout params are null until a parent has assigned them, for example when this runs
        // from the constructor. In that case the height change is skipped and only the button
        // minimums below take effect, so it needs calling again once the view is attached.
        ViewGroup.LayoutParams p = this.getLayoutParams();
        if (p != null) {
            p.height = tbHeight;
            this.setLayoutParams(p);
        }

        // Set minimum button height
        int buttonHeight = this.getContext().getResources().getDimensionPixelSize(R.dimen.df_embedded_toolbar_height);
        // All four buttons get the minimum height, hidden twins included, so a swap in applyState
        // shows a button of the same minimum height as the one it replaces.
        this.primaryLeftButton.setMinHeight(buttonHeight);
        this.primaryRightButton.setMinHeight(buttonHeight);
        this.secondaryLeftButton.setMinHeight(buttonHeight);
        this.secondaryRightButton.setMinHeight(buttonHeight);
    }
}
