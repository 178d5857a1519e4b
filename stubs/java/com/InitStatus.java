// Stand-in for the AdMob SDK's InitializationStatus.
package com;

public interface InitStatus {
}
