// Stand-in for AE2's appeng.api.parts.IPartCollisionHelper: collects a part's boxes.
package appeng.api.parts;

/** Receives a part's collision boxes. */
public interface IPartCollisionHelper {
    void addBox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ);
}
