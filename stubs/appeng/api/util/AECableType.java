// Stand-in for AE2's appeng.api.util.AECableType: how a cable connects to a side.
package appeng.api.util;

/** Cable connection kind. */
public enum AECableType {
    NONE, GLASS
}
