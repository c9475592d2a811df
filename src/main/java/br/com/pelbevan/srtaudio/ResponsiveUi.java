/*
 * Restructures an activity's main screen and sizes a settings dialog to fit the space actually
 * available. install walks a fixed view tree by child index, moves the two cards into a new row
 * container, pads the scroll view for system bars and the keyboard, and registers one layout pass.
 * That pass runs after every global layout and once through post. Both that pass and fitDialog's
 * pass compare each computed value with the current one and write only on change, because setting
 * layout params requests another layout that fires the listener again. setCardLayout and
 * adaptButtons are helpers of the install pass.
 */
package br.com.pelbevan.srtaudio;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Adaptação visual centralizada. Os layouts são recalculados a cada layout global e
 * alterados apenas quando os valores calculados mudam.
 */
public final class ResponsiveUi {
    /**
     * Converts density-independent pixels to pixels, rounding to the nearest; at density 2.75, 48
     * dp becomes 132 px. It takes a float so scaled values such as 150 times the font scale are
     * accepted.
     */
    private static int dp(Activity activity, float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Relies on a fixed tree: content sits in a ScrollView, and its children are the header (logo
     * at 0, title column at 1), the subtitle, the field list and the send and receive cards at 3
     * and 4, each card ending with its button row. A different tree fails with ClassCastException
     * or NullPointerException. Each call adds another layout listener.
     */
    public static void install(Activity activity, LinearLayout content) {
        ScrollView scroll = (ScrollView) content.getParent();
        LinearLayout header = (LinearLayout) content.getChildAt(0);
        LinearLayout titleColumn = (LinearLayout) header.getChildAt(1);
        TextView title = (TextView) titleColumn.getChildAt(0);
        title.setMaxLines(2);
        // Lets the title shrink from 23 sp down to 16 sp in 1 sp steps so that a long title fits
        // its two lines.
        title.setAutoSizeTextTypeUniformWithConfiguration(
                16,
                23,
                1,
                TypedValue.COMPLEX_UNIT_SP);

        TextView subtitle = (TextView) content.getChildAt(1);
        subtitle.setMaxLines(2);

        LinearLayout fields = (LinearLayout) content.getChildAt(2);
        for (int index = 0; index < fields.getChildCount(); index++) {
            View child = fields.getChildAt(index);
            if (child instanceof Spinner) {
                // Spinners get at least 48 dp of height and wrap their content instead of keeping
                // a fixed height.
                child.setMinimumHeight(dp(activity, 48));
                ViewGroup.LayoutParams params = child.getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                child.setLayoutParams(params);
            }
        }

        LinearLayout sendCard = (LinearLayout) content.getChildAt(3);
        LinearLayout receiveCard = (LinearLayout) content.getChildAt(4);
        // Both cards were fetched by reference before removal, so it does not matter that removing
        // the first shifts the index of the second.
        content.removeView(sendCard);
        content.removeView(receiveCard);

        // Os dois cartões passam a ficar num contêiner que alterna entre lado a lado e empilhado.
        LinearLayout cards = new LinearLayout(activity);
        // Inserting at index 3 puts the container where the cards were, so anything after them
        // keeps its order.
        content.addView(cards, 3, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        cards.addView(sendCard);
        cards.addView(receiveCard);

        // With fillViewport off, content keeps its own height instead of stretching to the
        // viewport; clipping to padding keeps scrolled content out of the inset padding.
        scroll.setFillViewport(false);
        scroll.setClipToPadding(true);
        activity.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Once the decor no longer fits system windows, the app draws behind the bars and the
            // cutout. The listener below turns those insets, plus the keyboard's, into scroll
            // padding, and returns them unchanged so that children still receive them.
            activity.getWindow().setDecorFitsSystemWindows(false);
            scroll.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(
                        WindowInsets.Type.systemBars()
                                | WindowInsets.Type.displayCutout()
                                | WindowInsets.Type.ime());
                if (view.getPaddingLeft() != bars.left
                        || view.getPaddingTop() != bars.top
                        || view.getPaddingRight() != bars.right
                        || view.getPaddingBottom() != bars.bottom) {
                    view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                }
                return insets;
            });
            // Asks for a dispatch so the padding is applied now instead of at the next inset
            // change.
            scroll.requestApplyInsets();
        }

        // Returns early while the scroll view has no width yet, as before its first measure, or
        // when padding takes all of it.
        Runnable layout = () -> {
            int viewportWidth = scroll.getWidth()
                    - scroll.getPaddingLeft()
                    - scroll.getPaddingRight();
            if (viewportWidth <= 0) {
                return;
            }

            // A height under 520 dp counts as compact and gets smaller vertical padding and a
            // smaller logo.
            boolean compactHeight = scroll.getHeight() < dp(activity, 520);
            int preferredMax = dp(activity, 840);
            // Content is capped at 840 dp and centered; at density 2, a 1000 px viewport gives
            // min(1000, 1680) = 1000 px.
            int maxContentWidth = Math.min(viewportWidth, preferredMax);
            FrameLayout.LayoutParams contentParams =
                    (FrameLayout.LayoutParams) content.getLayoutParams();
            if (contentParams.width != maxContentWidth
                    || contentParams.gravity != (Gravity.TOP | Gravity.CENTER_HORIZONTAL)) {
                contentParams.width = maxContentWidth;
                contentParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                content.setLayoutParams(contentParams);
            }

            // Below 360 dp of viewport width, the side padding is 10 dp; otherwise it is 16 dp.
            // Only left and top are compared because this code always sets right equal to left and
            // bottom to a fixed 20 dp.
            int horizontal = dp(activity, viewportWidth < dp(activity, 360) ? 10 : 16);
            int vertical = dp(activity, compactHeight ? 10 : 18);
            if (content.getPaddingLeft() != horizontal || content.getPaddingTop() != vertical) {
                content.setPadding(horizontal, vertical, horizontal, dp(activity, 20));
            }

            // Drop-downs span the content width minus both side paddings and 32 dp, but never less
            // than 120 dp. At density 2, with 1000 px of content and 32 px of padding, this is
            // 1000 - 64 - 64 = 872 px.
            int dropDownWidth = Math.max(
                    dp(activity, 120),
                    maxContentWidth - horizontal * 2 - dp(activity, 32));
            for (int index = 0; index < fields.getChildCount(); index++) {
                View child = fields.getChildAt(index);
                if (child instanceof Spinner) {
                    Spinner spinner = (Spinner) child;
                    if (spinner.getDropDownWidth() != dropDownWidth) {
                        spinner.setDropDownWidth(dropDownWidth);
                    }
                }
            }

            float fontScale = activity.getResources().getConfiguration().fontScale;
            // Cards sit side by side only when the content reaches 640 dp and the font scale is
            // below 1.5, so large text always stacks them.
            boolean sideBySide = maxContentWidth >= dp(activity, 640) && fontScale < 1.5f;
            int requiredOrientation = sideBySide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL;
            if (cards.getOrientation() != requiredOrientation) {
                cards.setOrientation(requiredOrientation);
            }

            int cardGap = dp(activity, 12);
            setCardLayout(sendCard, sideBySide, false, cardGap);
            setCardLayout(receiveCard, sideBySide, true, cardGap);

            // This is the width each card gets, passed to adaptButtons. Side by side, 1400 px of
            // content with 32 px of padding and a 24 px gap gives (1336 - 24) / 2 = 656 px per
            // card.
            int cardWidth = maxContentWidth - horizontal * 2;
            if (sideBySide) {
                cardWidth = (cardWidth - cardGap) / 2;
            }
            adaptButtons(activity, sendCard, cardWidth);
            adaptButtons(activity, receiveCard, cardWidth);

            View logo = header.getChildAt(0);
            int logoSize = dp(activity, compactHeight ? 48 : 58);
            ViewGroup.LayoutParams logoParams = logo.getLayoutParams();
            // Only the width is compared, since width and height are always set together to the
            // same size.
            if (logoParams.width != logoSize) {
                logoParams.width = logoSize;
                logoParams.height = logoSize;
                logo.setLayoutParams(logoParams);
            }
        };

        // The listener handles later size changes such as rotation, the keyboard or new inset
        // padding; the post queues a first pass on the view's message queue.
        scroll.getViewTreeObserver().addOnGlobalLayoutListener(layout::run);
        scroll.post(layout);
    }

    /**
     * Side by side, each card takes width 0 with weight 1 so the row splits evenly, and only the
     * second card gets the gap as a left margin. Stacked, both cards fill the width with no
     * weight. Every card keeps the gap as its top margin, and its params are replaced with a new
     * object only when any field differs.
     */
    private static void setCardLayout(
            LinearLayout card,
            boolean sideBySide,
            boolean secondCard,
            int gap) {
        LinearLayout.LayoutParams params =
                (LinearLayout.LayoutParams) card.getLayoutParams();
        int width = sideBySide ? 0 : ViewGroup.LayoutParams.MATCH_PARENT;
        float weight = sideBySide ? 1f : 0f;
        int leftMargin = sideBySide && secondCard ? gap : 0;
        int topMargin = gap;
        if (params.width != width
                || params.height != ViewGroup.LayoutParams.WRAP_CONTENT
                || params.weight != weight
                || params.leftMargin != leftMargin
                || params.topMargin != topMargin) {
            params = new LinearLayout.LayoutParams(
                    width, ViewGroup.LayoutParams.WRAP_CONTENT, weight);
            params.leftMargin = leftMargin;
            params.topMargin = topMargin;
            card.setLayoutParams(params);
        }
    }

    /**
     * The card's last child is taken as its button row. Buttons stack vertically when the card is
     * narrower than 280 dp or the font scale is at least 1.5; otherwise they share the row by
     * weight.
     */
    private static void adaptButtons(Activity activity, LinearLayout card, int availableWidth) {
        LinearLayout buttonRow = (LinearLayout) card.getChildAt(card.getChildCount() - 1);
        boolean stacked = availableWidth < dp(activity, 280)
                || activity.getResources().getConfiguration().fontScale >= 1.5f;
        int requiredOrientation = stacked ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL;
        if (buttonRow.getOrientation() != requiredOrientation) {
            buttonRow.setOrientation(requiredOrientation);
        }

        ViewGroup.LayoutParams rowParams = buttonRow.getLayoutParams();
        if (rowParams.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
            rowParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            buttonRow.setLayoutParams(rowParams);
        }

        for (int index = 0; index < buttonRow.getChildCount(); index++) {
            // Every child of the row is cast to TextView, so each button must be a TextView
            // subclass.
            TextView button = (TextView) buttonRow.getChildAt(index);
            if (button.getMinHeight() != dp(activity, 52)) {
                button.setMinHeight(dp(activity, 52));
            }
            if (button.getMaxLines() != 2) {
                button.setMaxLines(2);
            }
            int buttonPadding = dp(activity, 10);
            // Only the left padding is compared because all four sides are set together.
            if (button.getPaddingLeft() != buttonPadding) {
                button.setPadding(
                        buttonPadding,
                        buttonPadding,
                        buttonPadding,
                        buttonPadding);
            }

            LinearLayout.LayoutParams params =
                    (LinearLayout.LayoutParams) button.getLayoutParams();
            int width = stacked ? ViewGroup.LayoutParams.MATCH_PARENT : 0;
            float weight = stacked ? 0f : 1f;
            // A 10 dp left margin separates buttons in a row and an 8 dp top margin separates
            // stacked ones; the first button gets neither.
            int leftMargin = !stacked && index > 0 ? dp(activity, 10) : 0;
            int topMargin = stacked && index > 0 ? dp(activity, 8) : 0;
            if (params.width != width
                    || params.height != ViewGroup.LayoutParams.WRAP_CONTENT
                    || params.weight != weight
                    || params.leftMargin != leftMargin
                    || params.topMargin != topMargin) {
                params = new LinearLayout.LayoutParams(
                        width, ViewGroup.LayoutParams.WRAP_CONTENT, weight);
                params.leftMargin = leftMargin;
                params.topMargin = topMargin;
                button.setLayoutParams(params);
            }
        }
    }

    /**
     * Sizes the dialog window and caps the height of its scrolling form to the visible display
     * frame, running again on each global layout of the dialog's decor view. It does nothing when
     * the dialog has no window, and the pass skips itself while the dialog is not showing or the
     * frame is empty.
     */
    public static void fitDialog(
            Activity activity,
            AlertDialog dialog,
            ScrollView scroll,
            LinearLayout content) {
        if (dialog.getWindow() == null) {
            return;
        }
        // Keeps the keyboard hidden when the dialog opens and resizes the window when the keyboard
        // does appear.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        Runnable fit = () -> {
            if (!dialog.isShowing()) {
                return;
            }
            Rect visibleFrame = new Rect();
            dialog.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
            if (visibleFrame.width() <= 0 || visibleFrame.height() <= 0) {
                return;
            }

            int maxWidth = dp(activity, 560);
            int screenMargin = dp(activity, 24);
            // The width is the frame width minus 24 dp, at least 200 dp and at most 560 dp. At
            // density 2, a 720 px frame gives min(1120, max(400, 672)) = 672 px.
            int dialogWidth = Math.min(
                    maxWidth,
                    Math.max(dp(activity, 200), visibleFrame.width() - screenMargin));
            WindowManager.LayoutParams dialogParams = dialog.getWindow().getAttributes();
            if (dialogParams.width != dialogWidth
                    || dialogParams.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                dialog.getWindow().setLayout(
                        dialogWidth,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            // Measures the form with no height limit to learn its natural height, using the dialog
            // width minus 24 dp and at least 1 px as the width bound.
            content.measure(
                    View.MeasureSpec.makeMeasureSpec(
                            Math.max(1, dialogWidth - dp(activity, 24)),
                            View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // Reserves 150 dp, scaled by the font scale but never below 1x. At density 2 and scale
            // 1.3 that is 390 px, so a 1200 px frame leaves 810 px: a form measuring 1500 px is
            // capped at 810 px, while a 600 px form keeps 600 px. The cap never drops below 72 dp
            // unless the form itself is shorter.
            float fontScale = Math.max(1f, activity.getResources().getConfiguration().fontScale);
            int reservedHeight = dp(activity, 150 * fontScale);
            int desiredHeight = Math.min(
                    content.getMeasuredHeight(),
                    Math.max(dp(activity, 72), visibleFrame.height() - reservedHeight));
            ViewGroup.LayoutParams scrollParams = scroll.getLayoutParams();
            // Null params mean the scroll view has no parent yet, so its height is left alone.
            if (scrollParams != null && scrollParams.height != desiredHeight) {
                scrollParams.height = desiredHeight;
                scroll.setLayoutParams(scrollParams);
            }
        };

        dialog.getWindow().getDecorView()
                .getViewTreeObserver()
                .addOnGlobalLayoutListener(fit::run);
        scroll.post(fit);
    }
}
