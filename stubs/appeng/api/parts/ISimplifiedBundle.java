// Stand-in for AE2's appeng.api.parts.ISimplifiedBundle: a cached simplified render.
package appeng.api.parts;

/** Cached render data of a part. */
public interface ISimplifiedBundle {
}
