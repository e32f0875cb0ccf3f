/*
 * Builds RelativeLayout.LayoutParams from a size, a table of rules and optional margins, and
 * applies them when adding a view or re-laying out an existing child.
 */
package app.ui.carousel;

import android.view.View;
import android.widget.RelativeLayout;

public class LayoutHelper {

    public static RelativeLayout.LayoutParams createLayoutParams(
            int width,
            int height,
            int[][] rules,
            int leftMargin,
            int topMargin
    ) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                width,
                height
        );
        // Each rule is {verb} or {verb, anchorId}, such as {RelativeLayout.BELOW, id}; null
        // entries and arrays of any other length are skipped.
        if (rules != null) {
            for (int[] rule : rules) {
                if (rule != null) {
                    if (rule.length == 1) {
                        params.addRule(rule[0]);
                    }
                    if (rule.length == 2) {
                        params.addRule(rule[0], rule[1]);
                    }
                }
            }
        }
        // A value of -1 leaves that margin at its default of 0, so a real margin of -1 can't be
        // set.
        if (topMargin != -1) {
            params.topMargin = topMargin;
        }
        if (leftMargin != -1) {
            params.leftMargin = leftMargin;
        }
        return params;
    }

    public static void updateViewWithRules(
            RelativeLayout layout,
            View view,
            int width,
            int height,
            int[][] rules,
            int leftMargin,
            int topMargin
    ) {
        // Replaces the child's params as a whole, so any rule not passed again is dropped; view
        // must already be a child of layout.
        layout.updateViewLayout(
                view,
                createLayoutParams(width, height, rules, leftMargin, topMargin)
        );
    }

    public static void addViewWithRules(
            RelativeLayout layout,
            View view,
            int width,
            int height,
            int[][] rules,
            int leftMargin,
            int topMargin
    ) {
        layout.addView(
                view,
                createLayoutParams(width, height, rules, leftMargin, topMargin)
        );
    }

    /**
     * Keeps the first maxLength characters and adds two dots, so the result can be maxLength + 2
     * long: ("carousel", 4) gives "caro.."; null is returned unchanged.
     */
    public static String ellipsize(String src, int maxLength) {
        if (src != null && src.length() > maxLength) {
            return src.substring(0, maxLength) + "..";
        }
        return src;
    }
}
