/*
 * Builds a tooltip as a centred text popup placed above or below an anchor view.
 */
package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Stand-in for the tooltip library, which no registry serves: only the members that the app
 * calls. A tooltip is a popup with its text, in the given style, above or below its anchor.
 */
public final class Tooltip {

    public enum Gravity { TOP, BOTTOM }

    public static final class AnimationBuilder {
        public static final AnimationBuilder DEFAULT = new AnimationBuilder();
    }

    public static TooltipView make(Context context, Builder builder) {
        return new TooltipView(context, builder);
    }

    public static final class Builder {
        private View anchor;
        private Gravity gravity = Gravity.TOP;
        private CharSequence text;
        private boolean arrow;
        private int styleId;

        public Builder(int id) {
        }

        public Builder anchor(View anchor, Gravity gravity) {
            this.anchor = anchor;
            this.gravity = gravity;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder withArrow(boolean arrow) {
            this.arrow = arrow;
            return this;
        }

        /**
         * This stub ignores the overlay flag, whereas the library dims the screen with an overlay
         * when it is set.
         */
        public Builder withOverlay(boolean overlay) {
            return this;
        }

        public Builder withStyleId(int styleId) {
            this.styleId = styleId;
            return this;
        }

        /**
         * This stub ignores the animation, whereas the library makes the tooltip float with it.
         */
        public Builder floatingAnimation(AnimationBuilder animation) {
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    public static final class TooltipView {
        private final Builder builder;
        private final TextView textView;
        private final PopupWindow popup;

        TooltipView(Context context, Builder builder) {
            this.builder = builder;
            textView = new TextView(context, null, 0, builder.styleId);
            CharSequence text = builder.text;
            if (builder.arrow)
                text = builder.gravity == Gravity.TOP ? text + "\n\u25BC" : "\u25B2\n" + text;
            textView.setText(text);
            textView.setGravity(android.view.Gravity.CENTER);
            popup = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        public void show() {
            if (popup.isShowing() || builder.anchor.getWindowToken() == null)
                return;
            int yOffset = 0;
            if (builder.gravity == Gravity.TOP) {
                textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                yOffset = -builder.anchor.getHeight() - textView.getMeasuredHeight();
            }
            popup.showAsDropDown(builder.anchor, 0, yOffset);
        }

        public void hide() {
            popup.dismiss();
        }
    }
}
