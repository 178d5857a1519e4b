// Stand-in for the AdMob SDK's flag reader: with no server settings, every flag reads as its default.
package com;

public class FlagReader {
    public <T> T read(Flag<T> flag) {
        return flag.defaultValue;
    }
}
