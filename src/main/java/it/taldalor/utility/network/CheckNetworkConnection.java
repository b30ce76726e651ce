package it.taldalor.utility.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import it.taldalor.utility.DSLog;

/**
 * Connectivity monitor: a thread, started by the constructor, that checks the active network every
 * CHECK_INTERVAL ms and, when the state differs from the last one reported (at first connected if
 * the constructor is told so or the network is up at the start), calls online() or offline() of the
 * listener on the main thread.
 * interrupt() stops it, and no callback runs after that.
 */
public class CheckNetworkConnection extends Thread
{
    private static final String TAG = "CheckNetworkConnection";
    private static final long CHECK_INTERVAL = 2000;

    public interface OnConnectionChanged
    {
        void online();

        void offline();
    }

    private final ConnectivityManager connectivityManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile OnConnectionChanged listener;
    private volatile boolean stopped = false;
    /**
     * The last state reported; a change seen while no listener is set is kept for later.
     */
    private boolean connected;

    public CheckNetworkConnection(Context context, boolean isConnected)
    {
        super(TAG);
        this.connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // If the network is up at the start, no online() is reported for it. If it is down and
        // isConnected is false, online() follows the first check that finds it up.
        this.connected = isConnected || isNetworkConnected();
        // Daemon, so the monitor never keeps the process alive.
        setDaemon(true);
        start();
    }

    public void setOnConnectionChangedListener(OnConnectionChanged onConnectionChanged)
    {
        this.listener = onConnectionChanged;
    }

    @Override
    public void run()
    {
        while (!stopped && !isInterrupted())
        {
            boolean nowConnected = isNetworkConnected();
            // Read once per pass: the callback goes to the listener seen at this check, even if it
            // is replaced before the post runs.
            final OnConnectionChanged current = listener;
            if (nowConnected != connected && current != null)
            {
                connected = nowConnected;
                DSLog.d(TAG, "Connection changed - connected: " + nowConnected);
                final boolean online = nowConnected;
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Checked again on the main thread, so a post queued before interrupt()
                        // but run after it calls nothing.
                        if (stopped)
                            return;
                        if (online)
                            current.online();
                        else
                            current.offline();
                    }
                });
            }
            try
            {
                Thread.sleep(CHECK_INTERVAL);
            } catch (InterruptedException e)
            {
                // An interrupt during the sleep ends the loop at once instead of waiting out the
                // interval.
                break;
            }
        }
    }

    @Override
    public void interrupt()
    {
        stopped = true;
        // stopped is set first, so queued posts and the loop test see it even if the thread is not
        // sleeping when interrupted.
        super.interrupt();
    }

    private boolean isNetworkConnected()
    {
        // Without a ConnectivityManager the network always counts as down.
        if (connectivityManager == null)
            return false;
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
