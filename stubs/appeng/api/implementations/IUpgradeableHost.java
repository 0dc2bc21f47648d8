// Stand-in for AE2's appeng.api.implementations.IUpgradeableHost: a machine with upgrade slots.
package appeng.api.implementations;

/** A machine that takes upgrade cards. */
public interface IUpgradeableHost {
}
