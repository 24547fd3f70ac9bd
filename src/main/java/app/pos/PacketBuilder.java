package app.pos;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import common.CommandCodes;
import common.LengthCodec;
import common.Logger;
import app.config.ByteListUtil;
import error.ReaderException;

public class PacketBuilder extends CommandBuilder {

	/**
	 * Builds the Q9 command: one value byte followed by the characters of values[1],
	 * framed with STX, ETX and checksum.
	 */
	public byte[] buildDataPacket(String[] values) {
		List<Byte> bytes = new ArrayList<>();
		bytes.add((byte)0x02); //STX
		// 0x51 and 0x39 are the ASCII command code "Q9".
		bytes.add((byte)0x51);
		bytes.add((byte) 0x39);
		
		if((values[0] != null) && (!values[0].isEmpty())){
			String hex = "0x" + values[0];
			// Up to two hex digits fit one byte. Longer values keep only the low 8 bits, and
			// non-hex text throws NumberFormatException.
			bytes.add((byte)(Integer.decode(hex).intValue()));
		}else{
			bytes.add((byte)0x10);
		}

		// Each char becomes one byte holding its low 8 bits, with no tag or length before them.
		for(int i = 0; i < values[1].toCharArray().length; i = ByteListUtil.addByteAndAdvance((byte)values[1].toCharArray()[i], bytes, i, 1)) ;

		bytes.add((byte)0x03); //ETX
		// The checksum is appended after ETX, so it covers everything from STX through ETX.
		bytes.add(Checksum.compute(toByteArray(bytes)));

		return toByteArray(bytes);
	}

	/**
	 * Builds the Z10 command.
	 * 	1- Name (padded to 10 chars with trailing spaces)
	 */
	
	public byte[] buildNamePacket(String[] values) {
		List<Byte> bytes = new ArrayList<>();
		// 0x5a, 0x31 and 0x30 are the ASCII code "Z10"; these Z commands start without STX.
		bytes.add((byte)0x5a);
		bytes.add((byte)0x31);
		bytes.add((byte)0x30);

		List<Byte> field1 = padField(values[0], 10, ' ');
		bytes.addAll(encodeTlv((byte)(-63), field1));

		// No checksum here
		return frame(bytes);
	}

	/**
	 * Builds the Z11 command.
	 * 	1- Name (padded to 10 chars with trailing spaces)
	 * 	2- Hex field
	 */
	
	public byte[] buildTwoFieldPacket(String[] values){
		List<Byte> bytes = new ArrayList<>();
		bytes.add((byte)0x5a);
		bytes.add((byte)0x31);
		bytes.add((byte)0x31);

		bytes.addAll(padField(values[0], 10, ' '));
		bytes.addAll(toHexList(values[1]));

		return frame(bytes);
	}

	/**
	 * Builds the C51 command with the current date and time, values[1] as four bytes,
	 * the two-byte values[2] field and the padded values[4] and values[5] fields.
	 */
	
	public byte[] buildDateTimePacket(String[] values) {
		List<Byte> bytes = new ArrayList<>();
		List<Byte> bytes2 = new ArrayList<>();

		bytes.add((byte)0x02); //STX
		// 0x43, 0x35 and 0x31 are the ASCII command code "C51".
		bytes.add((byte)0x43);
		bytes.add((byte)0x35);
		bytes.add((byte)0x31);

		// (byte)(-63) is the tag byte 0xC1, and the next byte is the field length.
		bytes2.add((byte)(-63));
		bytes2.add((byte)0x01);

		if((values[0] != null) && (!values[0].isEmpty())){
			String hex = "0x" + values[0];
			bytes2.add((byte)(Integer.decode(hex).intValue()));
		}else{
			bytes2.add((byte)0x10);
		}

		// The date and time fields follow the JVM default time zone used by SimpleDateFormat.
		Date fecha = new Date();

		// yyMMdd in packed BCD (3 bytes)
		List<Byte> fechaByte = new ArrayList<>();

		String strYear = new SimpleDateFormat("yy").format(fecha);
		strYear = "0x"+strYear;
		// Two decimal digits read as hex give packed BCD, so a formatted "25" becomes the byte
		// 0x25 and not 25.
		int intYear = Integer.decode(strYear);
		fechaByte.add((byte)(intYear));

		String strMonth = new SimpleDateFormat("MM").format(fecha);
		strMonth = "0x"+strMonth;
		int intMonth = Integer.decode(strMonth);
		fechaByte.add((byte)(intMonth));

		String strDay = new SimpleDateFormat("dd").format(fecha);
		strDay = "0x"+strDay;
		int intDay = Integer.decode(strDay);
		fechaByte.add((byte)(intDay));

		bytes2.add((byte)(-63));
		bytes2.add((byte) fechaByte.size());

		bytes2.addAll(fechaByte);

		// HHmmss in packed BCD (3 bytes), from the same clock reading as the date
		List<Byte> horas = new ArrayList<>();

		String strHour = new SimpleDateFormat("HH").format(fecha);
		strHour = "0x"+strHour;
		int intHour = Integer.decode(strHour);
		horas.add((byte)(intHour));

		String strMinute = new SimpleDateFormat("mm").format(fecha);
		strMinute = "0x"+strMinute;
		int intMinute = Integer.decode(strMinute);
		horas.add((byte)(intMinute));

		String strSecond = new SimpleDateFormat("ss").format(fecha);
		strSecond = "0x"+strSecond;
		int intSecond = Integer.decode(strSecond);
		horas.add((byte)(intSecond));

		bytes2.add((byte)(-63));
		bytes2.add((byte) horas.size());

		bytes2.addAll(horas);

		bytes2.add((byte)(-63));
		bytes2.add((byte)0x01);

		if((values[6] != null) && (!values[6].isEmpty())){
			String hex = "0x" + values[6];
			bytes2.add((byte)(Integer.decode(hex).intValue()));
		}else{
			bytes2.add((byte)0x07);
		}

		// Formatting with %08X always gives 8 hex digits, so exactly four bytes follow, most
		// significant first; 1000 gives 00 00 03 E8 and -1 gives FF FF FF FF.
		String amountHex = String.format("%08X", Integer.parseInt(values[1]));
		bytes2.add((byte)(-63));
		bytes2.add((byte)0x04);

		for(int i = 0 ; i < (amountHex.length()/2) ; ){
			String code = "0x" + amountHex.substring((i*2), (i*2)+2);
			int value = Integer.decode(code);
			i=ByteListUtil.addByteAndAdvance((byte)value, bytes2, i, 1);
		}

		bytes2.add((byte)(-63));
		bytes2.add((byte)0x04);

		bytes2.add((byte)0x00);
		bytes2.add((byte)0x00);
		bytes2.add((byte)0x00);
		bytes2.add((byte)0x00);

		bytes2.add((byte)(-63));
		bytes2.add((byte)0x02);

		if((values[2] != null) && (!values[2].isEmpty())){
			// A three-digit value takes a leading zero, so "484" and "0484" both give 04 84, the
			// same bytes as the default. One or two digits throw StringIndexOutOfBoundsException.
			if(values[2].length() == 3){
				String hex = "0x0" + values[2].substring(0,1);
				bytes2.add((byte)(Integer.decode(hex).intValue()));

				hex = "0x" + values[2].substring(1,3);
				bytes2.add((byte)(Integer.decode(hex).intValue()));
			}else{
				String hex = "0x" + values[2].substring(0,2);
				bytes2.add((byte)(Integer.decode(hex).intValue()));

				hex = "0x" + values[2].substring(2,4);
				bytes2.add((byte)(Integer.decode(hex).intValue()));
			}

		}else{
			bytes2.add((byte)0x04);
			bytes2.add((byte)0x84);
		}

		bytes2.add((byte)(-63));
		bytes2.add((byte)0x01);
		bytes2.add((byte)0x00);

		List<Byte> publicKeyName = new ArrayList<>();

		// An empty value leaves the field list empty instead of padding it with spaces.
		if(values[4].length() > 0){
			publicKeyName = padField(values[4], 10, ' ');
		}
		bytes2.addAll(encodeTlv((byte)(-63), publicKeyName));

		List<Byte> cryptoKeyName = new ArrayList<>();

		if(values[5].length() > 0){
			cryptoKeyName = padField(values[5], 10, ' ');
		}
		bytes2.addAll(encodeTlv((byte)(-63), cryptoKeyName));

		// (byte)(-31) is the tag byte 0xE1.
		bytes2.addAll(encodeTlv((byte)(-31), toHexList(values[3])));

		// Prefix the data block with its length
		bytes.addAll(LengthCodec.encode(bytes2.size(), 2));
		bytes.addAll(bytes2);

		bytes.add((byte)0x03); //ETX
		bytes.add(Checksum.compute(toByteArray(bytes)));

		return toByteArray(bytes);
	}

	/**
	 * Builds the C55 command.
	 * 	1- Hex string written byte by byte
	 * 	2- One value byte (0x10 when empty)
	 * 	3- Size, rounded by findNearestSize
	 * 	4- Maximum size, raised to the size when smaller
	 * 	5- Characters written as they are
	 */
	public byte[] buildKeyRecordPacket(String[] values){
		List<Byte> bytes = new ArrayList<>();
		bytes.add((byte)0x02); //STX
		bytes.add((byte)0x43);
		bytes.add((byte)0x35);
		bytes.add((byte)0x35);
		bytes.add((byte)0x00);
		bytes.add((byte)0x4c);
		bytes.add((byte)(-63));
		
		// An odd digit count drops the last digit. The count is cast to one byte, so more than 510
		// digits keeps only the low 8 bits of the count.
		int Length = values[0].length();
		Length = (Length/2); // Cuantos grupos de 2 digitos habran
		
		// Formatting as hex and decoding it back returns the same count; 16 digits give the byte
		// 0x08.
		String lengthHex = "0x"+Integer.toHexString(Length);
		bytes.add((byte) Integer.decode(lengthHex).intValue());
		for(int i = 0 ; i < (Length) ; ){
			String code = "0x" + values[0].substring((i*2), (i*2)+2);
			int value = Integer.decode(code);
			i=ByteListUtil.addByteAndAdvance((byte)value, bytes, i, 1);
		}
		bytes.add((byte)(-63));
		bytes.add((byte)(1 + values[4].length()));

		if((values[1] != null) && (!values[1].isEmpty())){
			String hex = "0x" + values[1];
			bytes.add((byte)(Integer.decode(hex).intValue()));
		}else{
			bytes.add((byte)0x10);
		}

		// These characters go straight after the value byte inside the same field, one byte per
		// char; the field's length above counts them.
		for(int i = 0; i < values[4].toCharArray().length; i = ByteListUtil.addByteAndAdvance((byte)values[4].toCharArray()[i], bytes, i, 1)) ;

		bytes.add((byte)(-63));
		bytes.add((byte)0x01);
		if((values[2] != null) && (!values[2].isEmpty())){
			// findNearestSize returns null for negative input, and decoding "0xnull" then throws
			// NumberFormatException.
			String sizeValue = findNearestSize(values[2]);
			String hex = "0x" + sizeValue;
			bytes.add((byte)(Integer.decode(hex).intValue()));
		}else{
			bytes.add((byte)0x10);
		}

		bytes.add((byte)(-63));
		bytes.add((byte)0x01);
		if((values[3] != null) && (!values[3].isEmpty())){
			// An empty size gives nothing to raise the maximum to, so it counts as 0.
			String min = (values[2] == null || values[2].isEmpty()) ? "0" : findNearestSize(values[2]);
			String max_value = findNearestSize(values[3]);

			int nmin = Integer.parseInt(min);
			int nmax = Integer.parseInt(max_value);

			String resutado = null;
			// The increments stop when nmax equals nmin, so the written value is the larger of the
			// two rounded sizes; 4 and 12 give 12, and 12 and 4 also give 12.
			if(nmax < nmin){
				if(nmax < nmin){
					nmax++;
					while(nmax != nmin){
						nmax++;
					}
					resutado = String.valueOf(nmax);
				}
			}else{
				resutado = String.valueOf(nmax);
			}
			Logger.log("Convertido a Int_maximo:"+resutado);
			// The decimal result is decoded as hex, so 12 is written as the byte 0x12.
			bytes.add((byte)(Integer.decode("0x"+resutado).intValue()));
		}else{
			bytes.add((byte)0x10);
		}
		
		bytes.add((byte)0x03); //ETX
		bytes.add(Checksum.compute(toByteArray(bytes)));
		
		return toByteArray(bytes);
	}

	/**
	 * Builds the C56 command.
	 * 	1- Hex string written byte by byte
	 * 	2- One value byte (0x10 when empty)
	 */
	public byte[] buildShortRecordPacket(String[] values){
		List<Byte> bytes = new ArrayList<>();
		bytes.add((byte)0x02); //STX
		bytes.add((byte)0x43);
		bytes.add((byte)0x35);
		bytes.add((byte)0x36);
		bytes.add((byte)0x00);
		bytes.add((byte)0x4c);
		bytes.add((byte)(-63));

		int j = (values[0].length()/2);

		String lengthHex = "0x"+Integer.toHexString(j);
		bytes.add((byte) Integer.decode(lengthHex).intValue());
		for(int i = 0 ; i < (j) ; ){
			String code = "0x" + values[0].substring((i*2), (i*2)+2);
			int value = Integer.decode(code);
			i=ByteListUtil.addByteAndAdvance((byte)value, bytes, i, 1);
		}
		bytes.add((byte)(-63));
		bytes.add((byte)0x01);

		if((values[1] != null) && (!values[1].isEmpty())){
			String hex = "0x" + values[1];

			bytes.add((byte)(Integer.decode(hex).intValue()));
		}else{
			bytes.add((byte)0x10);
		}

		bytes.add((byte)0x03); //ETX
		bytes.add(Checksum.compute(toByteArray(bytes)));

		return toByteArray(bytes);
	}

	/**
	 * Builds the C50 command with a fixed length of 0x0016: one value byte,
	 * the current date and time in packed BCD, the byte 0x07 and values[1] as four bytes.
	 */
	public byte[] buildShortDateTimePacket(String[] values) {
		List<Byte> bytes = new ArrayList<>();
		bytes.add((byte)0x02); //STX
		bytes.add((byte)0x43);
		bytes.add((byte)0x35);
		bytes.add((byte)0x30);
		bytes.add((byte)0x00);
		// The fixed length 0x0016 is 22 and counts only the tagged fields that follow: 3 for the
		// value byte, 5 for the date, 5 for the time, 3 for 0x07 and 6 for the four-byte number.
		bytes.add((byte)0x16);
		bytes.add((byte)(-63));
		bytes.add((byte)0x01);

		if((values[0] != null) && (!values[0].isEmpty())){
			String hex = "0x" + values[0];
			bytes.add((byte)(Integer.decode(hex).intValue()));
		}else{
			bytes.add((byte)0x10);
		}

		// yyMMdd and HHmmss in packed BCD, from one clock reading
		Date fecha = new Date();
		bytes.add((byte)(-63));
		bytes.add((byte)0x03);
		bytes.add((byte)(Integer.decode("0x" + new SimpleDateFormat("yy").format(fecha)).intValue()));
		bytes.add((byte)(Integer.decode("0x" + new SimpleDateFormat("MM").format(fecha)).intValue()));
		bytes.add((byte)(Integer.decode("0x" + new SimpleDateFormat("dd").format(fecha)).intValue()));

		// HHmmss in packed BCD
		bytes.add((byte)(-63));
		bytes.add((byte)0x03);
		bytes.add((byte)(Integer.decode("0x" + new SimpleDateFormat("HH").format(fecha)).intValue()));
		bytes.add((byte)(Integer.decode("0x" + new SimpleDateFormat("mm").format(fecha)).intValue()));
		bytes.add((byte)(Integer.decode("0x" + new SimpleDateFormat("ss").format(fecha)).intValue()));

		bytes.add((byte)(-63));
		bytes.add((byte)0x01);
		bytes.add((byte)0x07);

		String amountHex = String.format("%08X", Integer.parseInt(values[1]));
		bytes.add((byte)(-63));
		bytes.add((byte)0x04);

		// Four iterations match the eight hex digits that %08X always produces.
		for(int i = 0 ; i < 4 ; ){
			String code = "0x" + amountHex.substring((i*2), (i*2)+2);
			int value = Integer.decode(code);
			i=ByteListUtil.addByteAndAdvance((byte)value, bytes, i, 1);
		}

		bytes.add((byte)0x03); //ETX
		bytes.add(Checksum.compute(toByteArray(bytes)));

		return toByteArray(bytes);
	}

	/**
	 * Returns the value itself when it is one of 0, 4, 6 or 12, otherwise a nearby one
	 * of these sizes; null for negative values.
	 */
	public final String findNearestSize(String value){
		String result = null;
		int[] array = new int[]{0x00,0x04,0x06,0x0C};
		int num = 0;
		boolean equals = false;
		// Non-numeric input throws NumberFormatException before any rounding.
		num = Integer.parseInt(value);

		for(int i=0; i<array.length; i++){
			if(num == array[i]){
				equals = true;
			}
		}

		if(equals){
			return value;
		}else{
			// Values between the allowed sizes move to a neighbour. 1 to 5 give 4, 7 to 11 give 6,
			// and anything above 12 gives 12.
			if(num > array[0] && num < array[1]){
				return String.valueOf(array[1]);
			}else if(num > array[1] && num < array[2]){
				return String.valueOf(array[1]);
			}else if(num > array[2] && num < array[3]){
				return String.valueOf(array[2]);
			}else if(num > array[3]){
				return String.valueOf(array[3]);
			}
		}

		return result;
	}

	/**
	 * Builds the Z12 command.
	 * 	1- Hex string written byte by byte
	 * 	2- First two hex digits used as one byte
	 * 	3- Hex string written byte by byte
	 * 	4- Hex string written byte by byte
	 * 	5- First two hex digits used as one byte
	 */
	
	public byte[] buildFourFieldPacket(String[] values) {
		List<Byte> bytes = new ArrayList<>();
		List<Byte> bytes2 = new ArrayList<>();
		bytes.add((byte)0x02); //STX
		bytes.add((byte)0x5a);
		bytes.add((byte)0x31);
		bytes.add((byte)0x32);

		bytes2.add((byte)(-63));

		int Length = values[0].length();
		Length = (Length/2); // Cuantos grupos de 2 digitos habran
		
		String lengthHex = "0x"+Integer.toHexString(Length);
		bytes2.add((byte) Integer.decode(lengthHex).intValue());
		for(int i = 0 ; i < (Length) ; ){
			String code = "0x" + values[0].substring((i*2), (i*2)+2);
			int value = Integer.decode(code);
			i=ByteListUtil.addByteAndAdvance((byte)value, bytes2, i, 1);
		}

		bytes2.add((byte)(-63));
		bytes2.add((byte)0x01);
		
		// Only the first two characters are used, so the value needs at least two; any extra
		// characters are ignored.
		String componentStringValue = values[1].substring(0, 2);
		bytes2.add((byte)(Integer.decode("0x"+componentStringValue).intValue()));

		bytes2.add((byte)(-63));
		
		Length = values[2].length();
		Length = (Length/2); // Cuantos grupos de 2 digitos habran
		
		lengthHex = "0x"+Integer.toHexString(Length);
		bytes2.add((byte) Integer.decode(lengthHex).intValue());
		for(int i = 0 ; i < (Length) ; ){
			String code = "0x" + values[2].substring((i*2), (i*2)+2);
			int value = Integer.decode(code);
			i=ByteListUtil.addByteAndAdvance((byte)value, bytes2, i, 1);
		}

		bytes2.add((byte)(-63));
		
		Length = values[3].length();
		Length = (Length/2); // Cuantos grupos de 2 digitos habran
		
		lengthHex = "0x"+Integer.toHexString(Length);
		bytes2.add((byte) Integer.decode(lengthHex).intValue());
		for(int i = 0 ; i < (Length) ; ){
			String code = "0x" + values[3].substring((i*2), (i*2)+2);
			int value = Integer.decode(code);
			i=ByteListUtil.addByteAndAdvance((byte)value, bytes2, i, 1);
		}

		bytes2.add((byte)(-63));
		bytes2.add((byte)0x01);

		componentStringValue = values[4].substring(0, 2);
		bytes2.add((byte)(Integer.decode("0x"+componentStringValue).intValue()));
		
		// Prefix the data block with its length
		bytes.addAll(LengthCodec.encode(bytes2.size(), 2));
		bytes.addAll(bytes2);

		bytes.add((byte)0x03); //ETX
		bytes.add(Checksum.compute(toByteArray(bytes)));

		return toByteArray(bytes);
	}

	/**
	 * Builds the Z13 command.
	 * 	1- Name (padded to 10 chars with trailing spaces)
	 */
	
	public byte[] buildListPacket(String[] values){
		List<Byte> bytes = new ArrayList<>();
		List<Byte> bytes2 = new ArrayList<>();
		bytes.add((byte)0x5a);
		bytes.add((byte)0x31);
		bytes.add((byte)0x33);

		List<Byte> field1 = padField(values[0], 10, ' ');
		bytes2.addAll(encodeTlv((byte)(-63), field1)); // TAGS
		
		// Prefix the data block with its length
		bytes.addAll(LengthCodec.encode(bytes2.size(), 2)); // LENGTH
		bytes.addAll(bytes2);

		// No checksum here
		return frame(bytes);
	}

	/**
	 * Builds the Z14 command.
	 * 	1- Key name (padded to 10 chars with trailing spaces)
	 * 	For OPENPUBLIC and OPENPRIVAD:
	 * 	2- Data appended as it is
	 * 	Otherwise:
	 * 	2- Key module
	 * 	3- Key exponent
	 * 	4- Slot
	 * 	5- Working key
	 * 	6- Padding
	 */
	public byte[] buildKeyPacket(String[] values) throws ReaderException {
		List<Byte> bytes = new ArrayList<>();
		bytes.add((byte)0x5a);
		bytes.add((byte)0x31);
		bytes.add((byte)0x34);

		new FieldChecker(values[0],"KeyName").check(1);
		String keyName;
		// OPENPUBLIC and OPENPRIVAD take values[1] as raw bytes, while every other key name takes
		// five hex fields.
		switch (keyName = values[0]){
			case "OPENPUBLIC":
				bytes.addAll(padField(values[0], 10, ' ')); // TAGS
				bytes.addAll(toByteList(values[1]));
			break;
			case "OPENPRIVAD":
				bytes.addAll(padField(values[0], 10, ' ')); // TAGS
				bytes.addAll(toByteList(values[1]));
			break;
			default:
				bytes.addAll(padField(values[0], 10, ' ')); // TAGS
				new FieldChecker(values[1],"Key module").check(7);
				bytes.addAll(toHexList(values[1]));
				new FieldChecker(values[2],"Key exponent").check(7);
				bytes.addAll(toHexList(values[2]));
				new FieldChecker(values[3],"Slot").check(2);
				bytes.addAll(toHexList(values[3]));
				new FieldChecker(values[4],"Working key").check(2);
				bytes.addAll(toHexList(values[4]));
				new FieldChecker(values[5],"Padding").check(2);
				bytes.addAll(toHexList(values[5]));
		}

		// No checksum here
		return frame(bytes);
	}

	/**
	 * EOT (0x04) goes out alone, without framing, like ACK and NAK.
	 */
	public byte[] buildEot() {
		return new byte[]{0x04};
	}
}
