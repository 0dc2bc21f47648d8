// Stand-in for AE2's appeng.api.networking.security.MachineSource: a storage action caused by a machine.
package appeng.api.networking.security;

/** An action caused by a machine. */
public class MachineSource extends BaseActionSource {
    public MachineSource(final IActionHost via) {
    }
}
