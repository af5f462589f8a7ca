// Stand-in of the hybrid host's (DCloud) plug-in base class for this project. The host creates a
// plug-in once and calls its public methods by name with (IWebview, JSONArray [callbackId, json]).
package io.dcloud.common.DHInterface;

import android.content.Context;
import android.os.Bundle;

public class StandardFeature {

    /** Called by the host when the app starts; plug-ins may override it. */
    public void onStart(Context pContext, Bundle pSavedInstanceState, String[] pRuntimeArgs) {
    }
}
