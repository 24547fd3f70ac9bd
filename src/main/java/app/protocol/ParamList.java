package app.protocol;

import java.util.List;

/**
 * Value bytes of one TLV field.
 */
public class ParamList {
    public List<Short> items;

    public ParamList(List<Short> items) {
        this.items = items;
    }
}
