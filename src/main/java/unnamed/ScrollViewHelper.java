package unnamed;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ScrollView;

/**
 * The iOS edge bounce: dragged past its top or bottom, the content follows the finger at half
 * speed and springs back when released.
 */
public class ScrollViewHelper {

    public static void attach(final ScrollView scrollView) {
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            float lastY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                View content = scrollView.getChildAt(0);
                if (content == null) {
                    return false;
                }
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        lastY = event.getY();
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        float dy = event.getY() - lastY;
                        lastY = event.getY();
                        float offset = content.getTranslationY();
                        if (offset != 0 || (dy > 0 && !scrollView.canScrollVertically(-1))
                                || (dy < 0 && !scrollView.canScrollVertically(1))) {
                            float next = offset + dy / 2;
                            // Dragging back past the resting place hands the touch to scrolling.
                            content.setTranslationY(offset * next < 0 ? 0 : next);
                            return true;
                        }
                        return false;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        content.animate().translationY(0).setDuration(300)
                                .setInterpolator(new DecelerateInterpolator());
                        return false;
                    default:
                        return false;
                }
            }
        });
    }
}
