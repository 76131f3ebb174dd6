/*
 * Stand-in for the uni-app runtime's JS callback that can stay alive for more than one result.
 */
package io.dcloud.feature.uniapp.bridge;

import com.taobao.weex.bridge.JSCallback;

public interface UniJSCallback extends JSCallback {
    void invokeAndKeepAlive(Object data);
}
