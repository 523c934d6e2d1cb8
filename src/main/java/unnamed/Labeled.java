package unnamed;

/**
 * An element with a name and a label that can be activated, deactivated
 * and refreshed.
 */
public interface Labeled {
    /**
     * Returns the name of this element.
     */
    String getName();

    /**
     * Returns the label of this element.
     */
    String getLabel();

    /**
     * No contract is stated for these three methods; each implementer defines their effect.
     */
    void activate();

    void deactivate();

    void refresh();

    /**
     * Replaces the name of this element.
     *
     * @param name the new name
     */
    void setName(String name);
}
