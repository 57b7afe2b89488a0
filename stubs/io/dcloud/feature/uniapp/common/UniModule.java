// Stand-in for the uni-app runtime's module base, which no registry serves: the runtime sets both
// fields to the page instance that loaded the module, and calls onActivityDestroy when its page is
// destroyed.
package io.dcloud.feature.uniapp.common;

public class UniModule {
    public UniSDKInstance mUniSDKInstance;
    public UniSDKInstance mWXSDKInstance;

    public void onActivityDestroy() {
    }
}
