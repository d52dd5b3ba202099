// Stand-in for AppLovin's SdkConfiguration (carries nothing).
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
}
