// Stand-in for the AdMob SDK's feature flag: a named setting with its default value.
package com;

public final class Flag<T> {
    final T defaultValue;

    Flag(T defaultValue) {
        this.defaultValue = defaultValue;
    }
}
