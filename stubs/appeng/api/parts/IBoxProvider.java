// Stand-in for AE2's appeng.api.parts.IBoxProvider: gives collision boxes.
package appeng.api.parts;

/** Adds its collision boxes. */
public interface IBoxProvider {
    void getBoxes(IPartCollisionHelper bch);
}
