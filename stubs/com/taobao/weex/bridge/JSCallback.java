package com.taobao.weex.bridge;

/**
 * Stand-in for the uni-app runtime's JS callback: the runtime hands one in for each call.
 */
public interface JSCallback {
    void invoke(Object data);
}
