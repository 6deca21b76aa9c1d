// Stand-in for Fabric's kit type (Fabric is not served): the base of the crash-reporting kits.
package io.fabric.sdk.android;

public abstract class Kit {
}
