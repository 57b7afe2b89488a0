// Stand-in for the uni-app runtime's callback, which no registry serves: it hands a result back to the page.
package io.dcloud.feature.uniapp.bridge;

/**
 * Unlike the uni-app interface, this stub has no invokeAndKeepAlive.
 */
public interface UniJSCallback {
    void invoke(Object data);
}
