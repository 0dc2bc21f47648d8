// Stand-in for Forge's net.minecraftforge.common.config.Property: one typed config value with its comment.
package net.minecraftforge.common.config;

/** A config entry: type (B, I, D, S), value or list values, and the comment, bounds and default it is written with. */
public class Property {

    final char type;
    String value;
    String[] values;
    String comment;
    String min;
    String max;
    String defaultValue;

    Property(final char type, final String value, final String[] values) {
        this.type = type;
        this.value = value;
        this.values = values;
    }

    /** The value as a double, or the default when it is not a number. */
    public double getDouble() {
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return Double.parseDouble(defaultValue);
        }
    }
}
