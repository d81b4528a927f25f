// Stand-in for Firebase Cloud Messaging's message (push notifications): the data pairs and the
// collapse key of a message, read from the bundle it was made from.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        // Only collapse_key is left out, whereas the SDK also drops from, message_type and
        // google.* keys.
        for (String key : bundle.keySet())
            if (!key.equals("collapse_key"))
                data.put(key, bundle.getString(key));
        return data;
    }

    public String getCollapseKey() {
        return bundle.getString("collapse_key");
    }
}
