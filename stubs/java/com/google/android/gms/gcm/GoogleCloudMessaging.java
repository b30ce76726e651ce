// Stand-in for play-services-gcm's GoogleCloudMessaging (com.google.android.gms.gcm), which is not served here: registers locally, sends nothing.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * One instance per process. register gives a token made from the sender ids and an id this
 * instance keeps, so the same sender ids always get the same token while the process lives.
 */
public class GoogleCloudMessaging
{
    private static GoogleCloudMessaging instance;

    private final String instanceId = UUID.randomUUID().toString();

    private GoogleCloudMessaging()
    {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context)
    {
        if (instance == null)
            instance = new GoogleCloudMessaging();
        return instance;
    }

    public String register(String... senderIds) throws IOException
    {
        if (senderIds == null || senderIds.length == 0)
            throw new IllegalArgumentException("No senderIds");
        StringBuilder senders = new StringBuilder();
        for (String senderId : senderIds)
        {
            if (senderId == null || senderId.isEmpty())
                throw new IOException("INVALID_SENDER");
            if (senders.length() > 0)
                senders.append(',');
            senders.append(senderId);
        }
        return "stand-in-token-" + UUID.nameUUIDFromBytes((senders + "|" + instanceId).getBytes("UTF-8"));
    }
}
