package it.taldalor.edicola.main;

/**
 * Build-wide settings of the app.
 */
public class Config
{
    /**
     * Turns on the app's logging (DSLog) and the tracking SDK's logging.
     */
    public static final boolean LOG_ENABLED = true;
}
