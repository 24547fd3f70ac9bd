/*
 * Turns a pin-pad response, held in the inherited response text and values list, into a JSON
 * object whose keys depend on the command code. toJson picks a branch by comparing the command
 * case-insensitively, builds the object once and caches it in _payload, so later calls return the
 * same object. Several branches read the values list by removing leading entries and then indexing
 * from the front, which changes that shared list, and the cache keeps that consuming parse from
 * running twice. C55, C56, Z10, Z11, Z12, Z13 and C50 hand off to parse methods that prefill each
 * output with an error or "N/A" text, so a failure partway still returns a value for every key.
 * The Z13 branch also reads the static PinpadProtocolHandler.pendingParam to choose its key names.
 */
package app.pos;

import android.util.Log;

import com.google.gson.JsonObject;

import app.config.PinpadProtocolHandler;
import app.data.ErrorReport;
import app.protocol.BytesFrame;
import app.protocol.ParamList;
import app.protocol.PosCommand;
import common.CommandCodes;
import common.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Parser especializado de respuestas de comandos pin-pad a JSON.
 *
 * Soporta parseo para: C51, Q8, C25, C54, C55, Q9, Z12, Z14, Z13 (Hash RSA),
 * C56, Z10, Z11 y C50.
 */

public class ResponseParser extends PosCommand {

	/**
	 * Convierte la respuesta del comando actual a un objeto JSON.
	 *
	 * @return JsonObject con la información procesada
	 */
	@Override
	public JsonObject toJson() {
		// The parse branches remove entries from the shared values list, so a second run would
		// read shifted data; returning the cached object keeps one parse per response.
		if (this._payload != null) {
			return this._payload;
		}

		// Assigned before any branch, so a command that matches none of the checks yields an empty
		// object, and later calls get that same empty object.
		this._payload = new JsonObject();

		if (this.command.equalsIgnoreCase("C51")) {

			String strSinS = this.response.substring(0, this.response.length() - 1);

			// remplazar espacios consecutivos por un espacio.
			strSinS = strSinS.replaceAll("\\s+", " ");

			Logger.log(" ", this.values);

			List<Short> msg_list = dropFirst(this.values, 4);

			ErrorReport errorReport = new ErrorReport();

			// The status is two characters: the first two entries of msg_list, formatted as chars
			// and joined, so entries '0','0' give "00".
			String statusLow = String.format("%c", msg_list.get(0));
			String statusHigh = String.format("%c", msg_list.get(1));
			errorReport.statusError = statusLow + statusHigh;

			BytesFrame bFrame = new BytesFrame(dropFirst(msg_list, 4));
			List<ParamList> tlvs = null;
			boolean parsed = false;

			// A parse failure is only printed; parsed stays false, which skips every field fill,
			// the ES block and the token scan below.
			try {
				tlvs = bFrame.parse();
				parsed = true;
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Si el parseo falla no se procesan los campos
			if (parsed) {
				// Fields are filled by position in the parsed list: 0 PAN, 1 cardholder, 2 card
				// BIN, 3 to 5 tracks III, II and I, 6 CVV, 7 read mode, 8 PIN status, 9 and 10 E1
				// and E2. Each fill has its own size check and try, so a shorter list fills only
				// its leading fields and a failing fill does not stop the ones after it. The
				// "%02x" fields become hex text and the "%c" fields become characters.
				try {
					if (tlvs.size() > 0)
						errorReport.fillPan(tlvs.get(0),
								"%02x");
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					if (tlvs.size() > 1)
						errorReport.fillCardholder(tlvs.get(1),
								"%c");
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					if (tlvs.size() > 2)
						errorReport.fillCardBin(tlvs.get(2),
								"%02x");
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					if (tlvs.size() > 3) {
						errorReport.fillTrackIII(tlvs.get(3),
								"%c");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					if (tlvs.size() > 4)
						errorReport.fillTrackII(tlvs.get(4),
								"%c");
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					if (tlvs.size() > 5)
						errorReport.fillTrackI(tlvs.get(5),
								"%c");
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					if (tlvs.size() > 6)
						errorReport.fillCvv(tlvs.get(6),
								"%c");
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					if (tlvs.size() > 7)
						errorReport.fillReadMode(tlvs.get(7),
								"%c");
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					if (tlvs.size() > 8)
						errorReport.fillPinStatus(tlvs.get(8),
								"%02x");
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					if (tlvs.size() > 9)
						errorReport.fillE1(tlvs.get(9), "%02x");
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					if (tlvs.size() > 10)
						errorReport.fillE2(tlvs.get(10), "%02x");
				} catch (Exception e) {
					e.printStackTrace();
				}

				// tail refers to the frame's own bytes list, so the removals below change
				// bFrame.bytes; arr is copied first so the token scan further down still sees
				// every entry, including the one removed next.
				List<Short> tail = bFrame.bytes;
				ArrayList<Short> arr = new ArrayList<>();
				for (int i = 0; i < tail.size(); i++) {
					arr.add(tail.get(i));
				}
				int index = 0;
				// The first entry is dropped without a check. When the next one is a space (0x20),
				// it is dropped too, and the remaining entries up to 0x03 are read as characters
				// after an "ES " prefix and split into version, serial and model, in that order.
				tail.remove(index);
				if (tail.get(index) == 0x20) {
					tail.remove(index);
					String value = "ES ";
					for (Short c : tail) {
						if (c == 0x03)
							break;
						value = value + String.format("%c", c);
					}
					value = value.replaceAll("\\s+", " ");
					String[] words = splitValues(value);
					errorReport.versionError = words[0];
					errorReport.serialError = words[1];
					errorReport.modelError = words[2];
				}
				HashMap<String, String> map = new HashMap<>();

				// Scans the copy for tokens laid out as '!' (0x21), a space, two tag characters,
				// five ASCII decimal length digits, a space, then the data. The stored value keeps
				// this 10-entry header. For "! ES00004 abcd" the tag is "ES", the length is 4 and
				// the value is all 14 entries; i then lands on the entry after "abcd". The length
				// digits must parse as an int. A repeated tag keeps only its last value. A header
				// whose length is not digits or runs past the data is skipped like any other entry.
				for (int i = 0; i < arr.size() - 10; ++i) {
					if (arr.get(i) == 0x21 && arr.get(i + 1) == 0x20 && arr.get(9 + i) == 0x20) {
						try {
							Short[] tag = arr.subList(i + 2, i + 4).toArray(new Short[2]);
							Short[] lengthDigits = arr.subList(i + 4, i + 9).toArray(new Short[5]);
							int length = Integer.parseInt(String.format("%c%c%c%c%c", lengthDigits[0], lengthDigits[1], lengthDigits[2], lengthDigits[3], lengthDigits[4]));
							Short[] token = arr.subList(i, i + 10 + length).toArray(new Short[i + 10 + length - i]);
							String tokenText = "";
							i = i + 9 + length;
							for (int j = 0; j < token.length; j++) {
								tokenText += String.format("%c", token[j]);
							}
							String tagName = String.format("%c%c", tag[0], tag[1]);
							map.put(tagName, tokenText);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				// Only these five tags are copied out of the scan results, and any other tag is
				// dropped. CZ is stored as the report message and is emitted as tokenCZ only when
				// it is set.
				if (map.containsKey("ES")) {
					errorReport.tokenESError = map.get("ES");
				}
				if (map.containsKey("R1")) {
					errorReport.tokenR1Error = map.get("R1");
				}
				if (map.containsKey("EZ")) {
					errorReport.tokenEZError = map.get("EZ");
				}
				if (map.containsKey("EY")) {
					errorReport.tokenEYError = map.get("EY");
				}
				if (map.containsKey("CZ")) {
					errorReport.message = map.get("CZ");
				}
			}

			String s = errorReport.serialError;
			String s1 = errorReport.statusError;

			Log.i("responseToJson", "Uno " + s.contentEquals("Error Serial")
					+ " dos " + s1.contentEquals("99"));
			// The short payload, with only command and status, is chosen only when the serial
			// equals "Error Serial" and the status equals "99"; any other combination emits the
			// full field set.
			boolean error =
					s.contentEquals("Error Serial")
							&&
							s1.contentEquals("99");
			if (error) {
				this._payload.addProperty("status", errorReport.statusError);
				this._payload.addProperty("command", this.command);
			} else {
				this._payload.addProperty("command", this.command);
				this._payload.addProperty("res_proc", errorReport.statusError);
				// The PAN was filled as "%02x" hex, so an entry 0x2a (ASCII '*') appears as "2a",
				// and replace turns each such pair back into '*': "41522a2a" becomes "4152**".
				this._payload.addProperty("pan", errorReport.panError.replace("2a", "*"));
				this._payload.addProperty("cardholder", errorReport.cardholderError);
				this._payload.addProperty("cardbin", errorReport.cardBinError);
				this._payload.addProperty("track3", errorReport.trackIIIError);
				this._payload.addProperty("track2", errorReport.trackIIError);
				this._payload.addProperty("track1", errorReport.trackIError);
				this._payload.addProperty("ccv", errorReport.cvvError);
				this._payload.addProperty("read_mode", errorReport.readModeError);
				this._payload.addProperty("pinstatus", errorReport.pinStatusError);
				this._payload.addProperty("e1", errorReport.e1Error);
				this._payload.addProperty("e2", errorReport.e2Error);
				this._payload.addProperty("serial", errorReport.serialError);
				this._payload.addProperty("version", errorReport.versionError);
				this._payload.addProperty("modelo", errorReport.modelError);
				this._payload.addProperty("tokenES", errorReport.tokenESError);
				this._payload.addProperty("tokenR1", errorReport.tokenR1Error);
				this._payload.addProperty("tokenEZ", errorReport.tokenEZError);
				this._payload.addProperty("tokenEY", errorReport.tokenEYError);
				if (errorReport.message != null)
					this._payload.addProperty("tokenCZ", errorReport.message);
			}
			return this._payload;
		}

		/*
		 * ------------------------------------------------ Comando Q8
		 */

		if (this.command.equalsIgnoreCase("Q8")) {
			this._payload.addProperty("command", this.command);

			String[] result = {
					"N/A",
					"N/A",
					"N/A",
					"N/A"
			};

			/*
			 * Quitar el último carácter, remplazar espacios consecutivos por un espacio
			 * y eliminar los marcadores <ACK>, <STX> y <ETX>.
			 */
			try {
				String strSinS = this.response;
				strSinS = strSinS.substring(0, strSinS.length() - 1);
				strSinS = strSinS.replaceAll("\\s+", " ");

				strSinS = strSinS.replace("<ACK>", "");
				strSinS = strSinS.replace("<STX>", "");
				strSinS = strSinS.replace("<ETX>", "");

				// The battery value comes from the text after the first "Q8": the second part from
				// splitPair is used, and only its first character counts.
				String sub_response = strSinS.substring(strSinS.indexOf("Q8") + 2);
				result[0] = splitPair(sub_response)[1];

				try {
					// The first character's code is cast to byte, capped at 100 and printed as a
					// decimal: 'A' (65) gives "65" and 'x' (120) gives "100". A failure here marks
					// only this field, and the version, serial and model lookup still runs.
					byte value = (byte) result[0].toCharArray()[0];
					if (value > 100) {
						value = 100;
					}
					result[0] = String.format("%d", value);
				} catch (Exception e) {
					Logger.log(e.getLocalizedMessage());
					result[0] = "Error C1" + e.getMessage();
				}

				// Version, serial and model come from splitting the whole cleaned text, not only
				// the part after "Q8".
				String[] r = splitValues(strSinS);
				result[1] = r[0];
				result[2] = r[1];
				result[3] = r[2];
			} catch (Exception e) {
				String msg = "Exception parserQ8Response() " + e.getLocalizedMessage();
				// The loop starts at 1, so on an outer failure the battery slot keeps "N/A" or the
				// value already set, while the other three get the message.
				for (int i = 1; i < result.length; i++) {
					result[i] = msg;
				}
			}

			this._payload.addProperty("batery_check", result[0]);
			this._payload.addProperty("app_ver", result[1]);
			this._payload.addProperty("serial", result[2]);
			this._payload.addProperty("modelo", result[3]);

			return this._payload;
		}

		/*
		 * ------------------------------------------------ Comando C25
		 */

		if (this.command.equalsIgnoreCase("C25")) {
			String[] resultC25parserResponse = new String[1];

			// The status is read at entries 4 and 5 without removing anything, so this branch
			// leaves values unchanged.
			String status = String.format("%c%c", this.values.get(4), this.values.get(5));
			resultC25parserResponse[0] = status;

			this._payload.addProperty("command", this.command);
			this._payload.addProperty("status", resultC25parserResponse[0]);
			return this._payload;
		}

		/*
		 * ------------------------------------------------ Comando C54
		 */

		if (this.command.equalsIgnoreCase("C54")) {
			this._payload.addProperty("command", this.command);

			String varEMV[] = new String[2];
			varEMV[0] = "N/A";
			varEMV[1] = null;

			List<Short> list = this.values;

			// Two leading entries are dropped. A 'C' at the front then means the status pair is at
			// positions 3 and 4; anything else records "Error status".
			list.remove(0);
			list.remove(0);

			if (list.get(0) == 'C') {
				// Status
				String c1 = "";
				c1 += String.format("%c", list.get(3));
				c1 += String.format("%c", list.get(4));
				varEMV[0] = c1;
			} else {
				varEMV[0] = "Error status";
			}

			// Seven more entries are removed, nine in all, before readField looks for tag 0xe2.
			// Unlike the Q9 branch, nothing here catches an exception, so one from the indexing or
			// from readField reaches the caller of toJson.
			for (int i = 0; i < 7; i++) {
				list.remove(0);
			}

			// E2
			String c2 = readField(list, (short) 0xe2);

			varEMV[1] = c2;
			this._payload.addProperty("status", varEMV[0]);
			this._payload.addProperty("E2", varEMV[1]);

			return this._payload;
		}

		/*
		 * ------------------------------------------------ Comando C55
		 */

		if (this.command.equalsIgnoreCase("C55")) {
			this._payload.addProperty("command", this.command);

			// parseC55Response consumes values and returns seven slots in this order: status, PAN,
			// PIN block, KSN, the read-mode field (emitted as cardtype), version and serial.
			String varEMV[] = parseC55Response();

			this._payload.addProperty("status", varEMV[0]);
			this._payload.addProperty("pan", varEMV[1]);
			this._payload.addProperty("pinblock", varEMV[2]);
			this._payload.addProperty("ksn", varEMV[3]);
			this._payload.addProperty("cardtype", varEMV[4]);
			this._payload.addProperty("version", varEMV[5]);
			this._payload.addProperty("serial", varEMV[6]);

			return this._payload;
		}

		/*
		 * ------------------------------------------------ Comando Q9
		 */

		if (this.command.equalsIgnoreCase("Q9")) {
			this._payload.addProperty("command", this.command);

			String varEMV[] = new String[2];
			varEMV[0] = "N/A";
			varEMV[1] = "N/A";

			try {
				List<Short> list = this.values;

				// After three removals, the status is the first two entries; two more removals
				// make the next entry the key. If the remaining entries are '0','0','7', the
				// status is "00" and the key is "7". list and this.values are the same object, so
				// both names remove from one list.
				list.remove(0);
				list.remove(0);
				list.remove(0);

				// Status
				String c1 = "";
				c1 += String.format("%c", list.get(0));
				c1 += String.format("%c", list.get(1));
				varEMV[0] = c1;

				this.values.remove(0);
				this.values.remove(0);

				String c2 = "";
				c2 += String.format("%c", list.get(0));

				varEMV[1] = c2;

			} catch (Exception e) {
				varEMV[0] = "Error parserQ9Response()";
				varEMV[1] = "Error parserQ9Response()";
			}
			this._payload.addProperty("status", varEMV[0]);
			this._payload.addProperty("key", varEMV[1]);

			return this._payload;
		}

		/*
		 * ------------------------------------------------ Comando Z12
		 */

		if (this.command.equalsIgnoreCase("z12")) {
			this._payload.addProperty("command", this.command);

			// Only the first slot is used; parseZ12Response changes its second slot only when it
			// fails.
			String varEMV[] = parseZ12Response();
			this._payload.addProperty("status", varEMV[0]);

			return this._payload;
		}

		/*
		 * ------------------------------------------------ Comando Z14
		 */

		if (this.command.equalsIgnoreCase("z14")) {
			this._payload.addProperty("command", this.command);

			String t = this.response;
			String status = "";
			// The status is the two characters right after the first "Z14", so "..Z1400.." gives
			// "00".
			int i = t.indexOf("Z14");
			t = t.substring(i);
			status += t.substring(3, 5);

			this._payload.addProperty("status", status);

			return this._payload;
		}

		/*
		 * ------------------------------------------------ Hash RSA Z13 command
		 */

		if (this.command.equalsIgnoreCase("z13")) {
			this._payload.addProperty("command", this.command);

			HashResult result = parseZ13Response();

			this._payload.addProperty("status", result.status);

			// pendingParam is static state read at parse time. With "OPENPRIVAD" or "OPENPUBLIC",
			// the same two values go under hashrsapub and hashrsapri; otherwise they go under
			// hash_rsa and working_kcv. Because the payload is cached, the value present on the
			// first call decides the key names.
			if (PinpadProtocolHandler.pendingParam.equals("OPENPRIVAD") ||
					PinpadProtocolHandler.pendingParam.equals("OPENPUBLIC")) {
				this._payload.addProperty("hashrsapub", result.hashRsa);
				this._payload.addProperty("hashrsapri", result.workingKcv);
			} else {
				this._payload.addProperty("hash_rsa", result.hashRsa);
				this._payload.addProperty("working_kcv", result.workingKcv);
			}

			return this._payload;
		}

		/*
		 * ------------------------------------------------ Comando C56
		 */

		if (this.command.equalsIgnoreCase("C56")) {
			this._payload.addProperty("command", this.command);

			// The eleven slots come in this order: status, PAN, current PIN block and KSN, new PIN
			// block and KSN, renewed PIN block and KSN, read mode, app version and serial.
			String varEMV[] = parseC56Response();

			this._payload.addProperty("status", varEMV[0]);
			this._payload.addProperty("pan", varEMV[1]);
			this._payload.addProperty("actual_pinblock", varEMV[2]);
			this._payload.addProperty("actual_ksn", varEMV[3]);
			this._payload.addProperty("new_pinblock", varEMV[4]);
			this._payload.addProperty("new_ksn", varEMV[5]);
			this._payload.addProperty("renew_pinblock", varEMV[6]);
			this._payload.addProperty("renew_ksn", varEMV[7]);
			this._payload.addProperty("read_mod", varEMV[8]);
			this._payload.addProperty("app_ver", varEMV[9]);
			this._payload.addProperty("serial", varEMV[10]);

			return this._payload;
		}

		/*
		 * ------------------------------------------------ Comando Z10
		 */

		if (this.command.equalsIgnoreCase("z10")) {
			this._payload.addProperty("command", this.command);

			// The five slots are status, the new token, the raw ES text, and then the app version
			// and serial split from that text.
			String varEMV[] = parseZ10Response();

			this._payload.addProperty("status", varEMV[0]);
			this._payload.addProperty("tokenew", varEMV[1]);
			this._payload.addProperty("tokenes", varEMV[2]);
			this._payload.addProperty("app_ver", varEMV[3]);
			this._payload.addProperty("serial", varEMV[4]);

			return this._payload;
		}

		/*
		 * ------------------------------------------------ Comando Z11
		 */

		if (this.command.equalsIgnoreCase("z11")) {
			this._payload.addProperty("command", this.command);

			String varEMV[] = parseZ11Response();
			this._payload.addProperty("status", varEMV[0]);

			return this._payload;
		}

		/*
		 * ------------------------------------------------ Comando C50
		 */

		if (this.command.equalsIgnoreCase("C50")) {
			this._payload.addProperty("command", this.command);

			// The three slots are status, BIN, and the route number read after the BIN.
			String varEMV[] = parseC50Response();

			this._payload.addProperty("status", varEMV[0]);
			this._payload.addProperty("bin", varEMV[1]);
			this._payload.addProperty("span_route_number", varEMV[2]);

			return this._payload;
		}

		return this._payload;
	}

	public void logBuffer() {
		Logger.log(" ", this.values);
	}

	/**
	 * Fills eleven slots from values and removes entries as it goes, so it can run only once per
	 * response. After five removals the status is the next two entries, and four more removals
	 * drop that pair and two further entries. Seven fields follow in a fixed order, each read the
	 * same way: if the front entry is 0xc1, the next entry is the length, both are removed, and
	 * that many entries become the value and are removed. For [0xc1, 0x02, 0x12, 0xAB] the value
	 * is "12AB" and four entries are consumed.
	 */
	public final String[] parseC56Response() {
		String[] varEMV = new String[11];

		for (int i = 0; i < varEMV.length; i++) {
			varEMV[i] = "Error parserC56 Response()";
		}

		try {

			List<Short> list = this.values;

			list.remove(0);
			list.remove(0);
			list.remove(0);
			list.remove(0);
			list.remove(0);

			// Status

			String c1 = "";
			c1 += String.format("%c", list.get(0));
			c1 += String.format("%c", list.get(1));

			varEMV[0] = c1;

			this.values.remove(0);
			this.values.remove(0);
			this.values.remove(0);
			this.values.remove(0);

			// this.values and list are the same object, so this check and the length read below
			// look at the same front entry.
			if (this.values.get(0) != 0xc1) {
				varEMV[1] = "Error PAN";
			} else {
				short len = list.get(1);
				list.remove(0);
				list.remove(0);

				String value = "";
				for (int i = 0; i < len; i++) {
					value += String.format("%02X", list.get(i));
				}

				for (int i = 0; i < len; i++) {
					list.remove(0);
				}

				varEMV[1] = value;
			}

			// PinBlock Actual
			if (list.get(0) != 0xc1) {
				varEMV[2] = "Error PinBlock Actual";
			} else {
				short len = list.get(1);
				list.remove(0);
				list.remove(0);

				String value = "";
				for (int i = 0; i < len; i++) {
					value += String.format("%02X", list.get(i));
				}

				for (int i = 0; i < len; i++) {
					list.remove(0);
				}

				varEMV[2] = value;
			}

			// KSN Actual
			if (list.get(0) != 0xc1) {
				varEMV[3] = "Error KSN Actual";
			} else {
				short len = list.get(1);
				list.remove(0);
				list.remove(0);

				String value = "";
				for (int i = 0; i < len; i++) {
					value += String.format("%02X", list.get(i));
				}

				for (int i = 0; i < len; i++) {
					list.remove(0);
				}

				varEMV[3] = value;
			}

			// PinBlock Nuevo
			if (list.get(0) != 0xc1) {
				varEMV[4] = "Error PinBlock Nuevo";
			} else {
				short len = list.get(1);
				list.remove(0);
				list.remove(0);

				String value = "";
				for (int i = 0; i < len; i++) {
					value += String.format("%02X", list.get(i));
				}

				for (int i = 0; i < len; i++) {
					list.remove(0);
				}

				varEMV[4] = value;
			}

			// KSN Nuevo
			if (list.get(0) != 0xc1) {
				varEMV[5] = "Error KSN Nuevo";
			} else {
				short len = list.get(1);
				list.remove(0);
				list.remove(0);

				String value = "";
				for (int i = 0; i < len; i++) {
					value += String.format("%02X", list.get(i));
				}

				for (int i = 0; i < len; i++) {
					list.remove(0);
				}

				varEMV[5] = value;
			}

			if (list.get(0) != 0xc1) {
				varEMV[6] = "Error renew_pinblock";
			} else {
				short len = list.get(1);
				list.remove(0);
				list.remove(0);

				String value = "";
				for (int i = 0; i < len; i++) {
					value += String.format("%02X", list.get(i));
				}

				for (int i = 0; i < len; i++) {
					list.remove(0);
				}

				varEMV[6] = value;
			}

			if (list.get(0) != 0xc1) {
				varEMV[7] = "Error renew_ksn";
			} else {
				short len = list.get(1);
				list.remove(0);
				list.remove(0);

				String value = "";
				for (int i = 0; i < len; i++) {
					value += String.format("%02X", list.get(i));
				}

				for (int i = 0; i < len; i++) {
					list.remove(0);
				}

				varEMV[7] = value;
			}

			// Modo de lectura
			if (list.get(0) != 0xc1) {
				varEMV[8] = "Error read_mode";
			} else {
				short len = list.get(1);
				list.remove(0);
				list.remove(0);

				String value = "";
				for (int i = 0; i < len; i++) {
					// Read mode is formatted as characters, while the other fields are hex.
					value += String.format("%c", list.get(i));
				}

				for (int i = 0; i < len; i++) {
					list.remove(0);
				}

				varEMV[8] = value;
			}

			// After the fields, a space (0x20) starts the trailer. The space is removed, the
			// characters up to 0x21 are read after an "ES " prefix with whitespace collapsed, and
			// the first two split words become app version and serial. Without the space, both
			// slots get "Error ES".
			if (list.get(0) != 0x20) {
				varEMV[9] = "Error ES";
				varEMV[10] = "Error ES";
			} else {

				list.remove(0);

				String value = "ES ";

				for (Short c : list) {
					if (c == 0x21)
						break;
					value = value + String.format("%c", c);
				}

				value = value.replaceAll("\\s+", " ");
				String[] r = splitValues(value);

				varEMV[9] = r[0];
				varEMV[10] = r[1];

			}
		} catch (Exception e) {
			// Any exception is only printed; slots set before it keep their values, and the rest
			// keep the prefilled error text.
			System.out.println("Ex (C56): " + e.getLocalizedMessage());
		}

		return varEMV;
	}

	/**
	 * Uses the same layout as parseC56Response with four tagged fields: PAN, PIN block and KSN in
	 * hex, and read mode as characters. The space-led trailer follows, read here up to 0x03
	 * instead of 0x21. It removes entries from values, so it can run only once per response.
	 */
	public final String[] parseC55Response() {
		String[] varEMV = new String[7];

		for (int i = 0; i < varEMV.length; i++) {
			varEMV[i] = "Error parserC55 Response()";
		}

		try {

			List<Short> list = this.values;

			list.remove(0);
			list.remove(0);
			list.remove(0);
			list.remove(0);
			list.remove(0);

			// Status

			String c1 = "";
			c1 += String.format("%c", list.get(0));
			c1 += String.format("%c", list.get(1));

			varEMV[0] = c1;

			this.values.remove(0);
			this.values.remove(0);
			this.values.remove(0);
			this.values.remove(0);

			if (this.values.get(0) != 0xc1) {
				varEMV[1] = "Error PAN";
			} else {

				short len = list.get(1);
				list.remove(0);
				list.remove(0);

				String value = "";
				for (int i = 0; i < len; i++) {
					value += String.format("%02X", list.get(i));
				}

				for (int i = 0; i < len; i++) {
					list.remove(0);
				}

				varEMV[1] = value;
			}

			if (list.get(0) != 0xc1) {
				varEMV[2] = "Error PinBlock";
			} else {
				short len = list.get(1);
				list.remove(0);
				list.remove(0);

				String value = "";
				for (int i = 0; i < len; i++) {
					value += String.format("%02X", list.get(i));
				}

				for (int i = 0; i < len; i++) {
					list.remove(0);
				}

				varEMV[2] = value;
			}

			if (list.get(0) != 0xc1) {
				varEMV[3] = "Error KSN";
			} else {
				short len = list.get(1);
				list.remove(0);
				list.remove(0);

				String value = "";
				for (int i = 0; i < len; i++) {
					value += String.format("%02X", list.get(i));
				}

				for (int i = 0; i < len; i++) {
					list.remove(0);
				}

				varEMV[3] = value;
			}

			if (list.get(0) != 0xc1) {
				varEMV[4] = "Error read_mode";
			} else {
				short len = list.get(1);
				list.remove(0);
				list.remove(0);

				String value = "";
				for (int i = 0; i < len; i++) {
					value += String.format("%c", list.get(i));
				}

				for (int i = 0; i < len; i++) {
					list.remove(0);
				}

				varEMV[4] = value;
			}

			if (list.get(0) != 0x20) {
				varEMV[5] = "Error ES";
				varEMV[6] = "Error ES";
			} else {

				list.remove(0);

				String value = "ES ";

				for (Short c : list) {
					if (c == 0x03)
						break;
					value = value + String.format("%c", c);
				}

				value = value.replaceAll("\\s+", " ");
				String[] r = splitValues(value);

				varEMV[5] = r[0];
				varEMV[6] = r[1];

			}
		} catch (Exception e) {
			System.out.println(" (C55) Exception : " + e.getLocalizedMessage());
		}

		return varEMV;
	}

	/**
	 * Five front entries are removed and the next two form the status; the second slot changes
	 * only when this fails, and then it gets the error text.
	 */
	public final String[] parseZ12Response() {
		String[] response = {
				"N/A",
				"N/A"
		};

		try {

			List<Short> list = this.values;

			this.values.remove(0);
			this.values.remove(0);
			this.values.remove(0);
			this.values.remove(0);
			this.values.remove(0);

			// Status

			String c1 = "";
			c1 += String.format("%c", list.get(0));
			c1 += String.format("%c", list.get(1));

			response[0] = c1;

		} catch (Exception e) {
			response[0] = "Error parserZ12 Response()";
			response[1] = "Error parserZ12 Response()";
		}

		return response;
	}

	/**
	 * Reads the response text rather than values, so it does not consume the list, and returns
	 * status, RSA hash and working KCV in that order.
	 */
	public final HashResult parseZ13Response() {
		String[] _response = {
				"Error Status",
				"Error Hash RSA",
				"Error Key WorkingKCV"
		};
		try {
			String t = this.response;

			int i = t.indexOf("Z13");

			String[] parts = new String[2];
			// The status is the two characters after the first "Z13". The text to split is taken
			// from offset 7 of the whole response, not from the position where "Z13" was found.
			String status = t.substring(i).substring(3, 5);
			parts[0] = t.substring(7);
			parts[1] = status;
			_response[0] = parts[1];

			// The second part from splitPair, decoded and stripped of spaces, is the RSA hash.
			// Splitting the first part again and decoding its second part gives the working KCV.
			String[] pair = splitPair(parts[0]);
			_response[1] = CommandCodes.decode(pair[1]).replaceAll(" ", "");

			String tail = splitPair(pair[0])[1];

			_response[2] = CommandCodes.decode(tail).replaceAll(" ", "");
		} catch (Exception e) {
			// Only the message is logged, and slots not yet set keep their error texts, so a valid
			// status can be returned together with an error hash.
			Logger.log(e.getMessage());
		}

		return new HashResult(_response[0], _response[1], _response[2]);
	}

	public final String[] parseC50Response() {
		String[] response = {
				"N/A",
				"N/A",
				"N/A"
		};

		try {

			List<Short> list = this.values;

			// Five removals, then the status from the next two entries; four more removals drop
			// that pair and the two entries after it before the BIN is read with tag 0xc1.
			list.remove(0);
			list.remove(0);
			list.remove(0);
			list.remove(0);
			list.remove(0);

			// Status

			String c1 = "";
			c1 += String.format("%c", list.get(0));
			c1 += String.format("%c", list.get(1));
			response[0] = c1;

			this.values.remove(0);
			this.values.remove(0);

			c1 = "";
			c1 += String.format("%c", list.get(0));
			c1 += String.format("%c", list.get(1));

			this.values.remove(0);
			this.values.remove(0);

			response[1] = readField(this.values, (short) 0xc1);

			// The route-number offset assumes the BIN text has two characters per entry, plus two
			// header entries: a 6-character BIN skips 2 + 3 = 5 entries of list.
			response[2] = readField(dropFirst(list, 2 + response[1].length() / 2), (short) 0xc1);

		} catch (Exception e) {
			// Any failure replaces all three slots, including a status that was already read.
			response[0] = "Error parserC50 Response()";
			response[1] = "Error parserC50 Response()";
			response[2] = "Error parserC50 Response()";
		}

		return response;
	}

	/**
	 * Returns a one-slot array so toJson can index it like the other results; its removals change
	 * values.
	 */
	public String[] parseZ11Response() {
		String[] response = {
				"N/A"
		};

		try {

			List<Short> list = this.values;

			// ACK, STX and "Z11" are removed, and status is the next two.
			this.values.remove(0);
			this.values.remove(0);
			this.values.remove(0);
			this.values.remove(0);
			this.values.remove(0);

			String c1 = "";
			c1 += String.format("%c", list.get(0));
			c1 += String.format("%c", list.get(1));

			response[0] = c1;

		} catch (Exception e) {
			response[0] = "Error parserZ11 Response()";
		}
		return response;
	}

	public String[] parseZ10Response() {
		String[] _response = new String[5];

		for (int i = 0; i < _response.length; i++) {
			_response[i] = "Error parserZ10 Response()";
		}

		try {

			List<Short> list = this.values;

			// Five removals, then the status pair, and two more removals drop that pair before the
			// new token and ES text are read from the front.
			list.remove(0);
			list.remove(0);
			list.remove(0);
			list.remove(0);
			list.remove(0);

			// Status

			String c1 = "";
			c1 += String.format("%c", list.get(0));
			c1 += String.format("%c", list.get(1));

			_response[0] = c1;

			this.values.remove(0);
			this.values.remove(0);

			String c2 = readTokenNew();
			_response[1] = c2;

			c2 = readEsPayload();
			_response[2] = c2;

			// Version and serial are split from the ES text, after whitespace is collapsed, only
			// when that text is not "N/A" in any case; otherwise both get "Error ES".
			if (!c2.equalsIgnoreCase("N/A")) {
				c2 = c2.replaceAll("\\s+", " ");

				String[] result = splitResult(c2);
				_response[3] = result[0];
				_response[4] = result[1];
			} else {
				_response[3] = "Error ES";
				_response[4] = "Error ES";
			}
		} catch (Exception e) {
			// Only logged; slots set before the failure keep their values, and the rest keep the
			// prefilled error text.
			Log.e(" (Z10) Exception : ", e.getLocalizedMessage());
		}

		return _response;
	}
}
