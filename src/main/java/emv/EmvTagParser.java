package emv;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * EMV Tag parser
 *
 */
public class EmvTagParser {
    public Map<String, String> parseTags(String tlvs) {
        Map<String, String> emvTags = new HashMap<>();

        if (tlvs != null) {

            // Upper-casing lets lowercase hex match the tag list.
            tlvs = tlvs.toUpperCase();
            List<String> tagList = Arrays.asList(
                    "9F02",
                    "9F16",
                    "5F24",
                    "9F34",
                    "9A",
                    "9F03",
                    "9F06",
                    "9F21",
                    "9F12",
                    "5A",
                    "57",
                    "9F10",
                    "9F4E",
                    "82",
                    "8E",
                    "5F25",
                    "9F07",
                    "9F0D",
                    "9F0E",
                    "9F0F",
                    "9F26",
                    "9F27",
                    "9F36",
                    "9C",
                    "9F33",
                    "9F37",
                    "9F39",
                    "9F40",
                    "95",
                    "9B",
                    "84",
                    "5F2A",
                    "5F34",
                    "9F09",
                    "9F1A",
                    "9F1E",
                    "9F35",
                    "9F41",
                    "9F53",
                    "5F20",
                    "5F30",
                    "5F28",
                    "50",
                    "9F08",
                    "9F01",
                    "9F15",
                    "9F1C",
                    "4F",
                    "8A",
                    "99",
                    "9F6E",
                    "9F70",
                    "C2",
                    "9F5B");

            String tag2Chars = null;
            String tag4Chars = null;

            int count = 0;
            int index = 0;
            boolean continueWhile = true;

            // Each found tag is removed from the front of the string; stop when nothing is left or after too many rounds
            while (continueWhile) {
                tag2Chars = tlvs.substring(index, index + 2);
                // A tail of two or three characters has no four-character tag
                tag4Chars = tlvs.substring(index, Math.min(index + 4, tlvs.length()));

                // No four-character tag in the list begins with a two-character one, so checking
                // the short form first is unambiguous.
                boolean emvTag2 = tagList.contains(tag2Chars);
                boolean emvTag4 = tagList.contains(tag4Chars);

                count++;

                if (emvTag2) {
                    // index never changes, so parsing always reads from the front. A repeated tag
                    // overwrites the earlier value.
                    tlvs = extractTag(tlvs, emvTags, tag2Chars, index);
                } else if (emvTag4) {
                    tlvs = extractTag(tlvs, emvTags, tag4Chars, index);
                } else {
                    // An unknown (e.g. proprietary) tag is skipped with its value; a first byte
                    // ending in 1F marks a two-byte tag.
                    tlvs = extractTag(tlvs, new HashMap<>(), (Integer.parseInt(tag2Chars, 16) & 0x1F) == 0x1F ? tag4Chars : tag2Chars, index);
                }

                // A tag whose length or value is cut short removes nothing, so the loop ends after
                // tagList.size() + 1 rounds (55) with the rest unparsed.
                if (tlvs.isEmpty() || tlvs.length() < 2 || count > tagList.size())
                    continueWhile = false;
            }
        }
        return emvTags;
    }

    public final String extractTag(String tlvs, Map<String, String> emvTags, String tagHex, int index) {
        int valueEnd;
        int lengthStart = index + tagHex.length();
        int valueStart = lengthStart + 2;
        // A tag at the very end without its length byte is left as it is
        if (tlvs.length() < valueStart) {
            return tlvs;
        }
        // The length is one hex byte counted in characters. Example: "9F0206000000001000" gives
        // value start 6, 0x06*2 = 12, end 18, value "000000001000".
        valueEnd = Integer.parseInt(tlvs.substring(lengthStart, valueStart), 16) * 2;
        valueEnd += valueStart;
        // If the string is shorter than the declared length, nothing is stored and tlvs is
        // returned unchanged.
        if (tlvs.length() >= valueEnd) {
            emvTags.put(tagHex, tlvs.substring(valueStart, valueEnd));
            // replaceFirst takes a regex; hex digits contain no metacharacters, and with index 0
            // this strips the leading tag.
            tlvs = tlvs.replaceFirst(tlvs.substring(index, valueEnd), "");
        }
        return tlvs;
    }
}
