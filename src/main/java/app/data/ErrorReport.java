/*
 * Holds one text per reader field for reporting validation problems, each starting as a fixed
 * default message, plus a message that starts as null. Each fill method rebuilds one field from a
 * list of error items and a template. The report keeps the default text for any field whose fill
 * method is not called. The object is Serializable and its fields are public, so callers can read
 * or overwrite any of them directly.
 */
package app.data;

import app.util.FormatUtils;
import app.protocol.ParamList;

import java.io.Serializable;

public class ErrorReport implements Serializable {
    /**
     * Defaults stand until a matching fill method replaces them. The serial, version, token, model
     * and status texts have no fill method here and change only by direct assignment.
     */
    public String panError = "Error PAN";
    public String cvvError = "Error CVV";
    public String e2Error = "Error E2";
    public String e1Error = "Error E1";
    public String serialError = "Error Serial";
    public String versionError = "Error Version";
    public String cardholderError = "Error Cardholder";
    public String trackIIIError = "Error Track III";
    public String cardBinError = "Error Card Bin";
    public String trackIIError = "Error Track II";
    public String trackIError = "Error TrackI";
    public String tokenESError = "Error Token ES";
    public String tokenR1Error = "Error Token R1";
    public String tokenEZError = "Error Token EZ";
    public String tokenEYError = "Error Token EY";
    public String pinStatusError = "Error PIN Satus";

    public String readModeError = "Error Read Mode";
    public String modelError = "Error model";

    /**
     * Unlike the other texts, message has no default and stays null until a caller assigns it.
     */
    public String message = null;

    public String statusError = "Error Status";

    public ErrorReport() {
    }

    /**
     * Clears panError, then formats errorTpl once per item in errors.items. Each time it hands
     * FormatUtils a builder that already holds the text built so far, and keeps the string it
     * returns. With an empty list, panError ends as an empty string, not the default. With two
     * items, the template is applied twice, each time with one item as its only argument. A null
     * errors or items list fails at the size call.
     */
    public void fillPan(ParamList errors, String errorTpl) {
        // The reset is needed because the builder is seeded from the field; without it, the
        // default text would prefix the result.
        panError = "";
        for (int i = 0; i < errors.items.size(); i++) {
            StringBuilder builder = new StringBuilder().append(panError);
            panError = FormatUtils.appendFormatted(errorTpl, new Object[]{errors.items.get(i)}, builder);
        }
    }

    /**
     * Uses the same accumulation as fillPan, applied to cardholderError; the remaining fill
     * methods repeat it for their own field.
     */
    public void fillCardholder(ParamList errors, String errorTpl) {
        cardholderError = "";
        for (int i = 0; i < errors.items.size(); i++) {
            StringBuilder builder = new StringBuilder().append(cardholderError);
            cardholderError = FormatUtils.appendFormatted(errorTpl, new Object[]{errors.items.get(i)}, builder);
        }
    }

    public void fillCardBin(ParamList errors, String errorTpl) {
        cardBinError = "";
        for (int i = 0; i < errors.items.size(); i++) {
            StringBuilder builder = new StringBuilder().append(cardBinError);
            cardBinError = FormatUtils.appendFormatted(errorTpl, new Object[]{errors.items.get(i)}, builder);
        }
    }

    public void fillTrackIII(ParamList errors, String errorTpl) {
        trackIIIError = "";
        for (int i = 0; i < errors.items.size(); i++) {
            StringBuilder builder = new StringBuilder().append(trackIIIError);
            trackIIIError = FormatUtils.appendFormatted(errorTpl, new Object[]{errors.items.get(i)}, builder);
        }
    }

    public void fillTrackII(ParamList errors, String errorTpl) {
        trackIIError = "";
        for (int i = 0; i < errors.items.size(); i++) {
            StringBuilder builder = new StringBuilder().append(trackIIError);
            trackIIError = FormatUtils.appendFormatted(errorTpl, new Object[]{errors.items.get(i)}, builder);
        }
    }

    public void fillTrackI(ParamList errors, String errorTpl) {
        trackIError = "";
        for (int i = 0; i < errors.items.size(); i++) {
            StringBuilder builder = new StringBuilder().append(trackIError);
            trackIError = FormatUtils.appendFormatted(errorTpl, new Object[]{errors.items.get(i)}, builder);
        }
    }

    public void fillCvv(ParamList errors, String errorTpl) {
        cvvError = "";
        for (int i = 0; i < errors.items.size(); i++) {
            StringBuilder builder = new StringBuilder().append(cvvError);
            cvvError = FormatUtils.appendFormatted(errorTpl, new Object[]{errors.items.get(i)}, builder);
        }
    }

    public void fillReadMode(ParamList errors, String errorTpl) {
        readModeError = "";
        for (int i = 0; i < errors.items.size(); i++) {
            StringBuilder builder = new StringBuilder().append(readModeError);
            readModeError = FormatUtils.appendFormatted(errorTpl, new Object[]{errors.items.get(i)}, builder);
        }
    }

    public void fillPinStatus(ParamList errors, String errorTpl) {
        pinStatusError = "";
        for (int i = 0; i < errors.items.size(); i++) {
            StringBuilder builder = new StringBuilder().append(pinStatusError);
            pinStatusError = FormatUtils.appendFormatted(errorTpl, new Object[]{errors.items.get(i)}, builder);
        }
    }

    public void fillE2(ParamList errors, String errorTpl) {
        e2Error = "";
        for (int i = 0; i < errors.items.size(); i++) {
            StringBuilder builder = new StringBuilder().append(e2Error);
            e2Error = FormatUtils.appendFormatted(errorTpl, new Object[]{errors.items.get(i)}, builder);
        }
    }

    public void fillE1(ParamList errors, String errorTpl) {
        e1Error = "";
        for (int i = 0; i < errors.items.size(); i++) {
            StringBuilder builder = new StringBuilder().append(e1Error);
            e1Error = FormatUtils.appendFormatted(errorTpl, new Object[]{errors.items.get(i)}, builder);
        }
    }
}
