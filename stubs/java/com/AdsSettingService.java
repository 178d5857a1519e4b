// Stand-in for the AdMob SDK's remote settings manager (IMobileAdsSettingManager): every start-up call does nothing.
package com;

import android.os.RemoteException;

public class AdsSettingService {
    public void setAdapterCreator(AdapterCreator adapterCreator) throws RemoteException {
    }

    public void initialize() throws RemoteException {
    }

    public void startInitialization(String appId, RemoteObject callback) throws RemoteException {
    }
}
