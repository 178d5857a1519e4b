// Stand-in for the AdMob SDK's ObjectWrapper.wrap: wraps an object for a remote call.
package com;

public class RemoteWrapper {
    public static RemoteObject wrap(Object object) {
        return new RemoteObject(object);
    }
}
