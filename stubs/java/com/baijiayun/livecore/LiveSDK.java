// Stand-in for the live-class SDK (not served by the registries here): only the members the app uses.
package com.baijiayun.livecore;

import com.baijiayun.livecore.context.LPConstants;

public class LiveSDK {
    public static String customEnvironmentPrefix;
    public static LPConstants.LPDeployType deployType;
}
