/*
 * Holds one labelled card value, with an index, as public fields.
 */
package cardinfo;

/**
 *
 * Card data
 *
 */
public class CardData {
    public int index;
    public String label;
    public String value;

    public CardData(Integer index, String label, String value, String type) {
        this.label = label;
        this.value = value;
    }
}
