// Stand-in for AE2's appeng.api.networking.security.BaseActionSource: who causes a storage action.
package appeng.api.networking.security;

/** Source of a storage action. */
public class BaseActionSource {
}
