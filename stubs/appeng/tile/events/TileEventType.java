// Stand-in for AE2's appeng.tile.events.TileEventType: the tile events AE2 dispatches.
package appeng.tile.events;

/** Tile event kinds. */
public enum TileEventType {
    WORLD_NBT_READ, WORLD_NBT_WRITE
}
