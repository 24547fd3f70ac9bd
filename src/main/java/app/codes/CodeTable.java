package app.codes;

import java.util.HashMap;
import java.util.Map;

/**
 * Track 2 de las tarjetas simuladas de TerminalRequestBuilder, keyed by the same formatted amounts.
 * Each card is a test PAN of the BIN in that amount's row, in track-2 form PAN=YYMMSSS
 * (expiry December 2030, service code 201, chip card). Any other amount gives null.
 */
public class CodeTable {

    private static final String EXPIRY_SERVICE = "=3012201";

    private final Map<String, String> panByAmount = new HashMap<>();

    public CodeTable() {
        put("4111111111111111", "70.99", "80.99", "500.99");
        put("4242424242424242", "90.99", "100.99");
        put("5555555555554444", "110.99", "120.99");
        put("5105105105105100", "130.99", "140.99");
        // No public test card exists for these BINs: BIN, zeros and the Luhn check digit.
        put("5062540000000009", "150.99", "160.99");
        put("5064050000000007", "170.99", "180.99");
        put("5064510000000000", "190.99", "200.99");
        put("4222222222222", "300.99", "310.99");
        put("4000000000000002", "320.99", "330.99", "360.99", "370.99", "380.99", "390.99");
        put("4444444444444448", "340.99", "350.99");
        put("5454545454545454", "400.99", "410.99");
    }

    private void put(String pan, String... amounts) {
        for (String amount : amounts) {
            panByAmount.put(amount, pan);
        }
    }

    /**
     * @param amount monto con dos decimales, e.g. "70.99"
     * @return track 2 de la tarjeta simulada, o null si el monto no tiene tarjeta
     */
    public String lookup(String amount) {
        String pan = panByAmount.get(amount);
        return pan != null ? pan + EXPIRY_SERVICE : null;
    }
}
