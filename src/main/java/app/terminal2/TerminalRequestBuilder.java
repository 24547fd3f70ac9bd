/*
 * Turns an amount given without a decimal point into a JSON terminal reply by picking a canned
 * TerminalRequestDTO from a table keyed by amount. The amount gets a decimal point before its last
 * two digits, the table is rebuilt on each call, and the matching entry is filled with fixed
 * tokens, card data and status before Gson serializes it. Amounts not in the table yield null
 * instead of JSON.
 */
package app.terminal2;

import com.google.gson.Gson;
import com.lorneno.terminallibrary.models.requests.TerminalRequestDTO;

import app.codes.CodeTable;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class TerminalRequestBuilder {


    public String buildRequestJson(String amount) {

        // A new table object per call; its lookup runs once for each of the 27 entries, always
        // with the same argument.
        CodeTable codeTable = new CodeTable();
        // amount must be non-null with at least two characters, or building or inserting throws; a
        // two-character input such as 99 becomes .99 and matches nothing.
        StringBuilder builder = new StringBuilder(amount);
        // Insert the decimal point before the last two digits
        amount = builder.insert(builder.length() - 2, ".").toString();
        // Simulated terminal responses keyed by test amount
        Map<String, TerminalRequestDTO> responsesByAmount = new HashMap<>();
        // Keys must match the formatted text exactly: 7099 becomes 70.99 and matches, while 07099
        // becomes 070.99 and does not. Every entry gets the same lookup result, because amount
        // here is the caller's formatted value, not the entry's key.
        responsesByAmount.put("70.99", new TerminalRequestDTO("01", "411111", "05", codeTable.lookup(amount)));
        responsesByAmount.put("80.99", new TerminalRequestDTO("00", "411111", "90", codeTable.lookup(amount)));
        responsesByAmount.put("90.99", new TerminalRequestDTO("01", "424242", "05", codeTable.lookup(amount)));
        responsesByAmount.put("100.99", new TerminalRequestDTO("00", "424242", "90", codeTable.lookup(amount)));
        responsesByAmount.put("110.99", new TerminalRequestDTO("01", "555555", "05", codeTable.lookup(amount)));
        responsesByAmount.put("120.99", new TerminalRequestDTO("00", "555555", "90", codeTable.lookup(amount)));
        responsesByAmount.put("130.99", new TerminalRequestDTO("01", "510510", "05", codeTable.lookup(amount)));
        responsesByAmount.put("140.99", new TerminalRequestDTO("00", "510510", "90", codeTable.lookup(amount)));
        responsesByAmount.put("150.99", new TerminalRequestDTO("01", "506254", "05", codeTable.lookup(amount)));
        responsesByAmount.put("160.99", new TerminalRequestDTO("00", "506254", "90", codeTable.lookup(amount)));
        responsesByAmount.put("170.99", new TerminalRequestDTO("01", "506405", "05", codeTable.lookup(amount)));
        responsesByAmount.put("180.99", new TerminalRequestDTO("00", "506405", "90", codeTable.lookup(amount)));
        responsesByAmount.put("190.99", new TerminalRequestDTO("01", "506451", "05", codeTable.lookup(amount)));
        responsesByAmount.put("200.99", new TerminalRequestDTO("00", "506451", "90", codeTable.lookup(amount)));
        responsesByAmount.put("500.99", new TerminalRequestDTO("00", "411111", "90", codeTable.lookup(amount)));
        responsesByAmount.put("300.99", new TerminalRequestDTO("01", "422222", "05", codeTable.lookup(amount)));
        responsesByAmount.put("310.99", new TerminalRequestDTO("00", "422222", "90", codeTable.lookup(amount)));
        responsesByAmount.put("320.99", new TerminalRequestDTO("01", "400000", "05", codeTable.lookup(amount)));
        responsesByAmount.put("330.99", new TerminalRequestDTO("00", "400000", "90", codeTable.lookup(amount)));
        responsesByAmount.put("340.99", new TerminalRequestDTO("01", "444444", "05", codeTable.lookup(amount)));
        responsesByAmount.put("350.99", new TerminalRequestDTO("00", "444444", "90", codeTable.lookup(amount)));
        responsesByAmount.put("360.99", new TerminalRequestDTO("01", "400000", "05", codeTable.lookup(amount)));
        responsesByAmount.put("370.99", new TerminalRequestDTO("00", "400000", "90", codeTable.lookup(amount)));
        responsesByAmount.put("380.99", new TerminalRequestDTO("01", "400000", "05", codeTable.lookup(amount)));
        responsesByAmount.put("390.99", new TerminalRequestDTO("00", "400000", "90", codeTable.lookup(amount)));
        responsesByAmount.put("400.99", new TerminalRequestDTO("01", "545454", "05", codeTable.lookup(amount)));
        responsesByAmount.put("410.99", new TerminalRequestDTO("00", "545454", "90", codeTable.lookup(amount)));

        // Null when the formatted amount is not one of the 27 keys; all later filling is skipped
        // then.
        TerminalRequestDTO terminalRequestDTO = responsesByAmount.get(amount);
        if (terminalRequestDTO != null) {
            // Each call builds new DTOs, so these setters change only this call's result.
            terminalRequestDTO.setTokenCZ("! CZ00040 016A                                    ");
            terminalRequestDTO.setCardholder("EJEMPLO PRUEBAS");
            terminalRequestDTO.setE1("4f07a00000000410109f12104465626974204d61737465726361726450104465626974204d6173746572636172645f300202215f3401019f3403440302c20100950500800080009f2701809f260810cf2dd7aabbb9fa9b02e8009f3901058a009900");
            terminalRequestDTO.setE2("9f260810cf2dd7aabbb9fa9f2701809f3602002f950500800080009f10120110a74005020000000000000000000000ff9f3704d68d1cf19b02e8008a00");
            terminalRequestDTO.setModelo("PXD180");
            terminalRequestDTO.setMsg("Message was successful");
            terminalRequestDTO.setResProc("00");
            terminalRequestDTO.setVersion("01.01");
            terminalRequestDTO.setTokenES("! ES00060 PXD180v01_01        PX00000000006L10853350000000000000000000");
            terminalRequestDTO.setTokenEZ("! EZ00098 3030303030303020000300000020010532A0006EA55872DF048686A2808E4F2C4FB3AB94DF90E65D20FA7E8791EA7A83B7");
            // Status 00 is the default; it must be set before the read-mode check, which may
            // overwrite it.
            terminalRequestDTO.setStatus("00");
            // Entries reporting read mode 90 also carry the EY token and end with status 22 rather
            // than 00.
            if ("90".equals(terminalRequestDTO.getReadMode())) {
                terminalRequestDTO.setTokenEY("! EY00172 00741AF3D854F072A49D71D11A77EF79982B71F8E6A0D44A9EC9BC6A5ABFABFB982E8CAF2A79290902BDB284929744CC54BB2F4AE8BFA38FAD05CFD89A2EB2A35285A9CC2184437A6EAC921BB79A04911516FEE4C283");
                terminalRequestDTO.setStatus("22");
            }
            terminalRequestDTO.setCommand("C51");
            // Parsed from the formatted text, so 7099 gives a BigDecimal of 70.99 with scale 2,
            // not 7099.
            terminalRequestDTO.setAmount(new BigDecimal(amount));
        }

        // Callers must handle null, which stands for an amount with no table entry.
        return terminalRequestDTO != null ? new Gson().toJson(terminalRequestDTO) : null;
    }
}
