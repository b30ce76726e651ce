package it.taldalor.edicola.views;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that passes a click on to onDebouncedClick only when at least the given number of
 * milliseconds have passed since the last click it passed on; the clicks in between are dropped.
 */
public abstract class DebouncedOnClickListener implements View.OnClickListener
{
    private final long minimumIntervalMillis;
    /**
     * -1 until the first click, so the first click always passes.
     */
    private long lastClickTime = -1;

    public DebouncedOnClickListener(long minimumIntervalMillis)
    {
        this.minimumIntervalMillis = minimumIntervalMillis;
    }

    public abstract void onDebouncedClick(View v);

    @Override
    public void onClick(View v)
    {
        // uptimeMillis is not moved by wall-clock changes.
        long now = SystemClock.uptimeMillis();
        // With 500 ms, clicks at 1000, 1300 and 1600 ms pass the first and third. A dropped click
        // does not move lastClickTime. An interval of 0 or less lets every click through.
        if (lastClickTime >= 0 && now - lastClickTime < minimumIntervalMillis)
            return;
        lastClickTime = now;
        onDebouncedClick(v);
    }
}
