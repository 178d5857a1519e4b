// Stand-in for the AdMob SDK's client registry: hands out its client factory and flag reader.
package com;

public class AdsClientRegistry {
    private static final ClientFactory clientFactory = new ClientFactory();
    private static final FlagReader flagReader = new FlagReader();

    public static ClientFactory getClientFactory() {
        return clientFactory;
    }

    public static FlagReader getFlagReader() {
        return flagReader;
    }
}
