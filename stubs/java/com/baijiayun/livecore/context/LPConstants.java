// Stand-in for the live-class SDK (not served by the registries here): only the members the app uses.
package com.baijiayun.livecore.context;

public class LPConstants {
    public enum LPDeployType {
        Product
    }
}
