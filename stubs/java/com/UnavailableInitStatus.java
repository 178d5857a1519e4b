// Stand-in for the AdMob SDK's status of an initialization that is unavailable this session.
package com;

public class UnavailableInitStatus implements InitStatus {
    public UnavailableInitStatus(AdsSettingManager manager) {
    }
}
