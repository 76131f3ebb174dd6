/*
 * Stand-in for the uni-app runtime's JS callback: the runtime hands one in for each call.
 */
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);
}
