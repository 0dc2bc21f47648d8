// Stand-in for AE2's appeng.core.sync.GuiBridge: AE2's GUIs.
package appeng.core.sync;

/** AE2 GUI ids. */
public enum GuiBridge {
    GUI_CRAFTING_CPU
}
