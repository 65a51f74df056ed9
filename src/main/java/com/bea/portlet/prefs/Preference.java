package com.bea.portlet.prefs;

/**
 * One named preference. Its values are a String array; a single value is the array's first
 * element.
 */
public class Preference {
    private final String name;
    private String[] values;
    private final boolean modifiable;

    private Preference(String name, String[] values, boolean modifiable) {
        this.name = name;
        this.values = values;
        this.modifiable = modifiable;
    }

    /**
     * Creates a preference holding one value, or none when value is null. The description and
     * fromDefault arguments are accepted from callers and not kept.
     */
    public static Preference createPreference(String name, String description, String value,
                                              boolean modifiable, boolean fromDefault) {
        // A null value gives an empty array, not an array holding null; getSingleValue returns
        // null either way.
        return new Preference(name,
            value == null ? new String[0] : new String[] {value}, modifiable);
    }

    /**
     * Creates a preference holding the given values. The description and fromDefault arguments
     * are accepted from callers and not kept.
     */
    public static Preference createPreference(String name, String description, String[] values,
                                              boolean modifiable, boolean fromDefault) {
        return new Preference(name, values, modifiable);
    }

    public String getName() {
        return name;
    }

    public boolean isModifiable() {
        return modifiable;
    }

    /**
     * @return the first value, or null when there is none
     */
    public String getSingleValue() {
        return values == null || values.length == 0 ? null : values[0];
    }

    /**
     * Makes value the only value.
     */
    public void setSingleValue(String value) {
        // A null value is kept as a one-element array holding null, so getSingleValue gives null
        // but getArrayValue gives that array.
        values = new String[] {value};
    }

    public String[] getArrayValue() {
        // Returns the held array itself, so a caller's change to it reaches this preference; clone
        // gives an independent array.
        return values;
    }

    public void setArrayValue(String[] values) {
        this.values = values;
    }

    /**
     * @return a copy with its own value array, so changes to it do not reach this preference
     */
    public Preference clone() {
        return new Preference(name, values == null ? null : values.clone(), modifiable);
    }
}
