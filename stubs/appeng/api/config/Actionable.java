// Stand-in for AE2's appeng.api.config.Actionable: perform or only simulate.
package appeng.api.config;

/** Whether a storage action is done or only simulated. */
public enum Actionable {
    MODULATE, SIMULATE
}
