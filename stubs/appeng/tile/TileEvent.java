// Stand-in for AE2's appeng.tile.TileEvent: marks a tile method AE2 calls for an event.
package appeng.tile;

import appeng.tile.events.TileEventType;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A tile event handler method. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TileEvent {
    TileEventType value();
}
