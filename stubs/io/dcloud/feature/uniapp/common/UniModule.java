/*
 * Stand-in for the uni-app runtime's module base class: only the members this app's module uses.
 * The runtime (here, the start or a test) sets mUniSDKInstance after it creates the module.
 */
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;

    /**
     * Stand-in for the runtime's page instance: it gives the app's Context.
     */
    public static class UniSDKInstance {
        private final Context context;

        public UniSDKInstance(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }
    }
}
