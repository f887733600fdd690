// A small stand-in for net.cachapa.expandablelayout (ExpandableLayout), written for this project, with only the members the app calls.
package net.cachapa.expandablelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Collapsed is GONE and expanded is VISIBLE, switched at once; expanding fades the content in
 * over the duration. It starts collapsed, as the library does by default.
 */
public class ExpandableLayout extends FrameLayout {
    private int duration = 300;

    public ExpandableLayout(Context context) {
        this(context, null);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public boolean isExpanded() {
        return getVisibility() == VISIBLE;
    }

    public void expand() {
        setVisibility(VISIBLE);
        setAlpha(0f);
        animate().alpha(1f).setDuration(duration).start();
    }

    public void collapse() {
        animate().cancel();
        setAlpha(1f);
        setVisibility(GONE);
    }
}
