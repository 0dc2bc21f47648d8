// Stand-in for AE2's appeng.me.GridAccessException: the machine is not on a grid.
package appeng.me;

/** Thrown when a machine has no grid. */
public class GridAccessException extends Exception {
}
