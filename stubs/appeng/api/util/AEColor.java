// Stand-in for AE2's appeng.api.util.AEColor: AE2's colours.
package appeng.api.util;

/** AE2 colour. */
public enum AEColor {
    Transparent
}
