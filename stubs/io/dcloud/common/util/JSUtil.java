// Stand-in of the hybrid host's (DCloud) JS bridge helper for this project. execCallback hands an
// answer to the page's callback; here each answer is printed and kept in SENT, in order, so a
// host run or a test can read what the page received.
package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JSUtil {

    /** Status of a successful answer. */
    public static final int OK = 1;

    /** One answer as the page received it. */
    public static class Sent {
        public final String callbackId;
        public final JSONObject message;

        Sent(String callbackId, JSONObject message) {
            this.callbackId = callbackId;
            this.message = message;
        }
    }

    /** Every answer sent to a page, oldest first. */
    public static final List<Sent> SENT = Collections.synchronizedList(new ArrayList<Sent>());

    public static void execCallback(IWebview webview, String callbackId, JSONObject message, int status, boolean keepCallback) {
        SENT.add(new Sent(callbackId, message));
        System.out.println("callback " + callbackId + " (status " + status + "): " + message);
    }
}
