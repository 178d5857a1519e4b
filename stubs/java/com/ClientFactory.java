// Stand-in for the AdMob SDK's client factory: a token passed to SettingManagerCreator.
package com;

public class ClientFactory {
}
