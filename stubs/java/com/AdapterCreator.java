// Stand-in for the AdMob SDK's mediation adapter creator: there are no adapters.
package com;

public class AdapterCreator {
}
