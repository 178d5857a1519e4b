// Stand-in for the AdMob SDK's IObjectWrapper: an object wrapped for a remote call.
package com;

public final class RemoteObject {
    final Object object;

    RemoteObject(Object object) {
        this.object = object;
    }
}
