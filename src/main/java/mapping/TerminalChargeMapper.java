/*
 * Turns a terminal's card-read request into a card-present charge request. It fills a new
 * encrypted-card object from the card fields and cuts fixed-position fields out of the EZ token.
 * When both the E1 and E2 TLV strings are present, it parses each with EmvTagParser into a
 * tag-to-value map and copies chosen tags into an EMV tags object. Further tokens are copied only
 * when their length field or read mode allows, then amount, order, plan, location and fixed
 * method, currency and description are set.
 */
package mapping;

import android.os.Build;

import androidx.annotation.RequiresApi;

import com.lorneno.terminallibrary.models.requests.ChargesRequestDTO;
import com.lorneno.terminallibrary.models.requests.EmvTagsDTO;
import com.lorneno.terminallibrary.models.requests.EncryptedCardDTO;
import com.lorneno.terminallibrary.models.requests.TerminalRequestDTO;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import emv.EmvTagParser;
import payment.PaymentPlan;

/**
 * Function exists on Android only from API level 24 (N), so the mapper is marked for that level;
 * each apply call builds a fresh request and keeps no state between calls.
 */
@RequiresApi(api = Build.VERSION_CODES.N)
public class TerminalChargeMapper implements Function<TerminalRequestDTO, ChargesRequestDTO> {
    @Override
    public ChargesRequestDTO apply(TerminalRequestDTO terminalRequestDTO) {
        ChargesRequestDTO chargesRequestDTO = new ChargesRequestDTO();
        EmvTagParser emvTagParser = new EmvTagParser();
        chargesRequestDTO.setEncryptedCard(new EncryptedCardDTO());
        chargesRequestDTO.getEncryptedCard().setHolderName(terminalRequestDTO.getCardholder());
        // The BIN is the first six characters of the card BIN; a null value or one shorter than
        // six throws, and the cardholder-verification fallback later reads its first character.
        chargesRequestDTO.getEncryptedCard().setCardBin(terminalRequestDTO.getCardbin().substring(0, 6));
        chargesRequestDTO.getEncryptedCard().setTrack2Op(terminalRequestDTO.getTrack2());
        chargesRequestDTO.getEncryptedCard().setReadMode(terminalRequestDTO.getReadMode());

        //Split EZ token into its fields
        String tokenEz = terminalRequestDTO.getTokenEZ();
        Map<String, Object> tokenezFields = new HashMap<String, Object>();
        // All five slices end at or before index 108 (the last ends at 2 + 0x6A), so 108
        // characters is the shortest token that can be cut without an exception; a shorter or
        // missing token leaves the map empty.
        if(tokenEz != null && !tokenEz.isEmpty() && tokenEz.length() >= 108){
            // Offsets count past the two-character prefix: serial key 10 to 30 (2 + 8 to 2 +
            // 0x1C), counter 30 to 37, track 2 length 42 to 44, track 2 48 to 96 and its CRC 100
            // to 108; characters between these ranges are skipped.
            tokenezFields.put("serial_key", tokenEz.substring("EZ".length() + 8, "EZ".length()+0x1C ));
            tokenezFields.put("real_counter", tokenEz.substring("EZ".length() + 0x1C, "EZ".length()+0x23 ));
            tokenezFields.put("track2_length", tokenEz.substring("EZ".length() + 0x28, "EZ".length() + 0x2A ));
            tokenezFields.put("track2", tokenEz.substring("EZ".length() + 0x2E, "EZ".length() + 0x5E ));
            tokenezFields.put("track2_crc", tokenEz.substring("EZ".length() + 0x62, "EZ".length() + 0x6A ));
        }

        // Null when the EZ token is too short, since the map then has no serial_key entry.
        chargesRequestDTO.getEncryptedCard().setSerialKey((String) tokenezFields.get("serial_key"));

        // EMV tags are set only when both TLV strings are non-empty; otherwise setEmvTags is never
        // called and neither string is parsed.
        if(terminalRequestDTO.getE1() != null
                && !terminalRequestDTO.getE1().isEmpty()
                && terminalRequestDTO.getE2() != null
                && !terminalRequestDTO.getE2().isEmpty()){

            //EMV Tags
            Map<String, String> emvTags = emvTagParser.parseTags(terminalRequestDTO.getE2());
            // E2 supplies the terminal and transaction tags copied below, looked up by upper-case
            // hex tag names as the parser stores them.
            chargesRequestDTO.getEncryptedCard().setEmvTags(new EmvTagsDTO());
            // Absent tags map to null.
            chargesRequestDTO.getEncryptedCard().getEmvTags().setInterchangeProfile(emvTags.get("82"));
            chargesRequestDTO.getEncryptedCard().getEmvTags().setTransactionCounter(emvTags.get("9F36"));
            chargesRequestDTO.getEncryptedCard().getEmvTags().setUnpredictableNumber(emvTags.get("9F37"));
            chargesRequestDTO.getEncryptedCard().getEmvTags().setIssuerApplicationData(emvTags.get("9F10"));
            chargesRequestDTO.getEncryptedCard().getEmvTags().setCapabilities(emvTags.get("9F33"));
            // For read mode 07 the terminal type is fixed to 22 whatever the card data holds; any
            // other mode takes tag 9F35.
            if("07".equals(terminalRequestDTO.getReadMode())) {
                chargesRequestDTO.getEncryptedCard().getEmvTags().setTerminalType("22");
            } else {
                chargesRequestDTO.getEncryptedCard().getEmvTags().setTerminalType(emvTags.get("9F35"));
            }
            chargesRequestDTO.getEncryptedCard().getEmvTags().setVersionNumber(emvTags.get("9F09"));
            chargesRequestDTO.getEncryptedCard().getEmvTags().setSequenceNumber(emvTags.get("9F41"));
            chargesRequestDTO.getEncryptedCard().getEmvTags().setTransactionCurrencyCode(emvTags.get("5F2A"));
            chargesRequestDTO.getEncryptedCard().getEmvTags().setDedicatedFileNameEglobal(emvTags.get("84"));
            chargesRequestDTO.getEncryptedCard().getEmvTags().setTransactionDate(emvTags.get("9A"));
            chargesRequestDTO.getEncryptedCard().getEmvTags().setTransactionType(emvTags.get("9C"));
            chargesRequestDTO.getEncryptedCard().getEmvTags().setTransactionAmount(emvTags.get("9F02"));
            chargesRequestDTO.getEncryptedCard().getEmvTags().setAmountOther(emvTags.get("9F03"));
            chargesRequestDTO.getEncryptedCard().getEmvTags().setTerminalCountryCode(emvTags.get("9F1A"));
            chargesRequestDTO.getEncryptedCard().getEmvTags().setInterfaceDevice(emvTags.get("9F1E"));
            chargesRequestDTO.getEncryptedCard().getEmvTags().setTransactionCategoryCode(emvTags.get("9F53"));
            chargesRequestDTO.getEncryptedCard().getEmvTags().setFormFactorIndicator(emvTags.get("9F6E"));

            // E1 is parsed into its own map, so each setter reads its tag from E1 or E2 only,
            // never from both.
            Map<String, String> dynamicEmvTags = emvTagParser.parseTags(terminalRequestDTO.getE1());
            // E1 TAGS
            chargesRequestDTO.getEncryptedCard().getEmvTags().setCryptoInfo(dynamicEmvTags.get("9F27"));
            chargesRequestDTO.getEncryptedCard().getEmvTags().setVerificationResult(dynamicEmvTags.get("95"));
            chargesRequestDTO.getEncryptedCard().getEmvTags().setCryptogram(dynamicEmvTags.get("9F26"));
            chargesRequestDTO.getEncryptedCard().getEmvTags().setCardHolderVerification(dynamicEmvTags.get("9F34"));
            // When E1 gives no non-empty 9F34 value, a default is chosen: slot 2, a BIN starting
            // with 4 and read mode 07 give 1E0300 if the amount is above 400, else 1F0000; any
            // other case gives 000000. For example, an amount of 500 compares greater and gets
            // 1E0300, while exactly 400 compares equal and gets 1F0000.
            chargesRequestDTO.getEncryptedCard().getEmvTags().setCardHolderVerification(chargesRequestDTO.getEncryptedCard().getEmvTags().getCardHolderVerification() != null && !chargesRequestDTO.getEncryptedCard().getEmvTags().getCardHolderVerification().isEmpty() ? chargesRequestDTO.getEncryptedCard().getEmvTags().getCardHolderVerification() : (terminalRequestDTO.getSlot() == 2 && "4".equals(chargesRequestDTO.getEncryptedCard().getCardBin().substring(0, 1)) && "07".equals(chargesRequestDTO.getEncryptedCard().getReadMode()) ? terminalRequestDTO.getAmount().compareTo(new BigDecimal(400)) > 0 ? "1E0300" : "1F0000" : "000000"));
            chargesRequestDTO.getEncryptedCard().getEmvTags().setDedicatedFileName(dynamicEmvTags.get("4F"));
            chargesRequestDTO.getEncryptedCard().getEmvTags().setSecuenceCounter(dynamicEmvTags.get("5F34"));
            chargesRequestDTO.getEncryptedCard().getEmvTags().setIssuerScriptResult(dynamicEmvTags.get("9F5B"));
        }

        // TOKEN EY
        if(hasTokenData(terminalRequestDTO.getTokenEY())){
            // EY and R1 tokens are copied only when hasTokenData finds a positive length field;
            // otherwise their fields stay unset.
            chargesRequestDTO.getEncryptedCard().setTokenEY(terminalRequestDTO.getTokenEY());
        }

        // TOKEN R1
        if(hasTokenData(terminalRequestDTO.getTokenR1())){
            chargesRequestDTO.getEncryptedCard().setTokenR1(terminalRequestDTO.getTokenR1());
        }

        // TOKEN CZ
        if(("07".equals(terminalRequestDTO.getReadMode()) || "91".equals(terminalRequestDTO.getReadMode())) && hasTokenData(terminalRequestDTO.getTokenCZ())){
            chargesRequestDTO.getEncryptedCard().setTokenCZ(terminalRequestDTO.getTokenCZ());
        }

        // Model and version, and after them the ES and EZ tokens, are copied without checks, so
        // null or empty values pass through as they are.
        chargesRequestDTO.getEncryptedCard().setModel(terminalRequestDTO.getModelo());
        chargesRequestDTO.getEncryptedCard().setVersion(terminalRequestDTO.getVersion());

        // TOKEN ES
        chargesRequestDTO.getEncryptedCard().setTokenES(terminalRequestDTO.getTokenES());
        // TOKEN EZ
        chargesRequestDTO.getEncryptedCard().setTokenEZ(terminalRequestDTO.getTokenEZ());

        chargesRequestDTO.setAmount(terminalRequestDTO.getAmount());
        chargesRequestDTO.setOrderId(terminalRequestDTO.getOrder());
        // A plan of 0 sends no payment plan; any other value sends an empty PaymentPlan, so the
        // plan number itself is not carried over.
        chargesRequestDTO.setPaymentPlan(terminalRequestDTO.getPlan() == 0 ? null : new PaymentPlan());
        chargesRequestDTO.getEncryptedCard().setVersionName(terminalRequestDTO.getApplicationVersion());

        // Coordinates come from the keys latitud and longitud; a missing key sets that coordinate
        // to null, and a null map leaves both unset.
        Map<String, Double> saleLocation = terminalRequestDTO.getSaleLocation();
        if(saleLocation != null) {
            chargesRequestDTO.getEncryptedCard().setLatitude((Double) saleLocation.get("latitud"));
            chargesRequestDTO.getEncryptedCard().setLongitude((Double) saleLocation.get("longitud"));
        }

        // These three values are constants, so every request from this mapper is a card charge in
        // MXN with the same description.
        chargesRequestDTO.setMethod("CARD");
        chargesRequestDTO.setCurrency("MXN");
        chargesRequestDTO.getEncryptedCard().setPinStatus(terminalRequestDTO.getPinstatus());
        chargesRequestDTO.setDescription("Transaccion tarjeta presente");
        return chargesRequestDTO;
    }

    // True when the token's length field, at positions 4..9, is greater than zero
    public final boolean hasTokenData(String token) {
        // parseInt throws NumberFormatException when the five characters are not a decimal number,
        // so a malformed EY, R1 or CZ token fails the whole mapping.
        return token != null && !token.isEmpty() && token.length() >= 9 && Integer.parseInt(token.substring(4,9)) > 0;
    }
}
