/*
 * Builds byte frames for reader commands: STX (0x02), a command code, the payload, ETX (0x03) and
 * a trailing checksum over every byte before it. Some builders write STX and ETX themselves.
 * Others assemble only the code and payload and pass the list to frame, which adds both markers
 * and the checksum. Payload strings become bytes through toByteList or a per-character loop.
 * Lengths are written as a single byte, as a padded decimal or through LengthCodec.
 */
package app.pos;

import common.CommandCodes;
import common.LengthCodec;
import com.google.gson.Gson;
import core.BaseCommand;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CommandBuilder extends BaseCommand {
    public CommandBuilder() {
    }

    public byte[] buildStatusRequest() {
        List data = new ArrayList<>();
        data.add(Byte.valueOf((byte) 0x02)); // STX
        data.add(Byte.valueOf((byte) '7'));
        data.add(Byte.valueOf((byte) '2'));
        data.add(Byte.valueOf((byte) 0x03)); // ETX
        // The checksum covers STX through ETX, so it must be added last.
        data.add(Byte.valueOf(Checksum.compute(toByteArray(data))));
        return toByteArray(data);
    }

    public byte[] buildPanCommand(String pan) {
        ArrayList data = new ArrayList<>();

        data.add((byte) 0x02); // STX
        data.add((byte) 'Z');
        data.add((byte) '2');
        data.add((byte) 0x1A);
        {
            // the helper appends each char and returns the next index
            char[] chars = pan.toCharArray();
            // Each char is cast to byte, so only its low 8 bits are sent. An empty pan gives a
            // frame with no payload between 0x1A and ETX.
            for (int i = 0; i < chars.length; i = app.config.ByteListUtil.addByteAndAdvance((byte) chars[i], data, i, 1)) {
            }
        }

        data.add((byte) 0x03); // ETX
        data.add(Checksum.compute(toByteArray(data)));

        return toByteArray(data);
    }

    public byte[] buildTrackCommand(String track) {
        ArrayList data = new ArrayList<>();

        data.add((byte) 0x02); // STX
        data.add((byte) 'Z');
        data.add((byte) '3');
        data.add((byte) 0x1A);
        {
            // the helper appends each char and returns the next index
            char[] chars = track.toCharArray();
            for (int i = 0; i < chars.length; i = app.config.ByteListUtil.addByteAndAdvance((byte) chars[i], data, i, 1)) {
            }
        }

        data.add((byte) 0x03); // ETX
        data.add(Checksum.compute(toByteArray(data)));

        return toByteArray(data);
    }

    public byte[] buildStatusQuery() {
        List data = new ArrayList<>();
        data.add((byte) 0x02); // STX
        data.add((byte) 'Q');
        data.add((byte) '8');
        data.add((byte) 0x03); // ETX
        data.add(Checksum.compute(toByteArray(data)));
        return toByteArray(data);
    }


    public byte[] buildPersonalizeCommand(String[] commands) {
        List data = new ArrayList<>();
        // Needs at least four entries in commands. Fields 0 to 2 are copied as they are, and field
        // 3 follows its own length.
        data.addAll(toByteList("C25"));
        data.addAll(toByteList(commands[0]));
        data.addAll(toByteList(commands[1]));
        data.addAll(toByteList(commands[2]));
        List script = toByteList(commands[3]);
        // length of the last field as a zero-padded three-digit decimal
        List lengthDigits = new ArrayList<>();
        // The count is half the byte list size; for example, a six-byte script gives 3, which is
        // padded to "003". A count of 1000 or more stays four digits, because the loop only pads.
        lengthDigits.addAll(toByteList(String.format("%d", script.size() / 2)));
        while (lengthDigits.size() < 3) {
            lengthDigits.add(0, (byte) 0x30);
        }
        data.addAll(lengthDigits);
        data.addAll(script);

        return frame(data);
    }


    public byte[] buildTokenCommand(String[] commands) {
        List data = new ArrayList<>();
        List dataToken = new ArrayList<>();
        data.addAll(toByteList("Q7"));
        dataToken.addAll(toByteList(commands[0]));
        // LengthCodec receives the token's byte count and 2, and its output sits between the code
        // and the token bytes.
        data.addAll(LengthCodec.encode(dataToken.size(), 2));
        data.addAll(dataToken);
        return frame(data);
    }


    public byte[] buildSelectCommand(String[] commands) {
        List data = new ArrayList<>();
        data.addAll(toByteList("C12"));
        data.addAll(toByteList(commands[0]));
        return frame(data);
    }

    public byte[] buildDateTimeCommand(String[] commands) {
        List data = new ArrayList<>();
        ArrayList dataP1 = new ArrayList<>();
        data.add((byte) 0x02); // STX
        data.add(Byte.valueOf((byte) 'C'));
        data.add(Byte.valueOf((byte) '5'));
        data.add(Byte.valueOf((byte) '4'));
        // parseInt throws NumberFormatException on non-numeric text, and the later cast keeps only
        // the low 8 bits of the value.
        int responseCode = Integer.parseInt(commands[0]);
        {
            List responseField = new ArrayList<>();
            responseField.add((byte) 0xC1);
            responseField.add((byte) 0x01);
            responseField.add((byte) responseCode);
            dataP1.addAll(responseField);
        }
        dataP1.add((byte) 0xC1);
        char[] firstChars = commands[1].toCharArray();
        dataP1.add((byte) firstChars.length);
        for (int i = 0; i < firstChars.length; i = app.config.ByteListUtil.addByteAndAdvance((byte) firstChars[i], dataP1, i, 1)) {
        }
        dataP1.add(Byte.valueOf((byte) 0xC1));
        char[] secondChars = commands[2].toCharArray();
        dataP1.add(Byte.valueOf((byte) secondChars.length));
        for (int i = 0; i < secondChars.length; i = app.config.ByteListUtil.addByteAndAdvance((byte) secondChars[i], dataP1, i, 1)) {
        }
        new Gson();
        dataP1.addAll(toByteList(CommandCodes.decode(commands[3])));
        // date and time are written as two-digit values read as hex
        Date date = new Date();
        dataP1.add(Byte.valueOf((byte) 0xC1));
        dataP1.add(Byte.valueOf((byte) 3));
        // Runs inside out: the innermost addByte adds the year byte, the next adds the month, and
        // the outer add writes the day, giving the order yy, MM, dd. For example, a day of 31
        // becomes byte 0x31, not 31.
        dataP1.add(Byte.valueOf((byte) Integer.decode(ByteListUtil.addByte((byte) Integer.decode(ByteListUtil.addByte((byte) Integer.decode("0x"
                + new SimpleDateFormat("yy").format(date)).intValue(), dataP1, "0x")
                .append(new SimpleDateFormat("MM").format(date)).toString()).intValue(), dataP1, "0x")
                .append(new SimpleDateFormat("dd").format(date)).toString()).intValue()));
        dataP1.add(Byte.valueOf((byte) 0xC1));
        dataP1.add(Byte.valueOf((byte) 3));
        dataP1.add(Byte.valueOf((byte) Integer.decode(ByteListUtil.addByte((byte) Integer.decode(ByteListUtil.addByte((byte) Integer.decode("0x"
                + new SimpleDateFormat("HH").format(date)).intValue(), dataP1, "0x")
                .append(new SimpleDateFormat("mm").format(date)).toString()).intValue(), dataP1, "0x")
                .append(new SimpleDateFormat("ss").format(date)).toString()).intValue()));
        dataP1.addAll(encodeField((byte) 0xE2, CommandCodes.decode(commands[4])));
        // The length is taken after all of dataP1 is built, so any field appended after this line
        // would not be counted.
        data.addAll(LengthCodec.encode(dataP1.size(), 2));
        data.addAll(dataP1);
        data.add((byte) 0x03); // ETX
        data.add(Checksum.compute(toByteArray(data)));
        return toByteArray(data);
    }

    /**
     * Writes the tag, one length byte, then the value's bytes. A value over 255 bytes wraps the
     * length byte, since the cast keeps only 8 bits.
     */
    public List encodeField(byte tag, String value) {
        List dataToken = new ArrayList<>();
        dataToken.add(tag);

        List tokenBytes = toByteList(value);
        dataToken.add((byte) tokenBytes.size());

        dataToken.addAll(tokenBytes);

        return dataToken;
    }

    /**
     * Returns exactly size bytes, cutting from the end or padding with fillChar; for example,
     * "AB", 4, ' ' gives A, B, space, space.
     */
    public List padField(String value, int size, char fillChar) {
        List field = toByteList(value);
        if (field.size() > size) {
            while (field.size() > size) {
                field.remove(field.size() - 1);
            }
        } else {
            while (field.size() < size) {
                field.add((byte) fillChar);
            }
        }
        return field;
    }

    /**
     * Mutates the caller's list by inserting STX at index 0 and appending ETX and the checksum, so
     * the same list must not be framed twice.
     */
    public byte[] frame(List content) {

        content.add(0, (byte) 0x02); // STX

        content.add((byte) 0x03); // ETX
        content.add(Checksum.compute(content));

        return toByteArray(content);
    }

    /**
     * Uses the same layout as encodeField but takes bytes that are already built.
     */
    public List encodeTlv(byte tag, List value) {
        List tlvData = new ArrayList<>();
        tlvData.add(tag);
        tlvData.add((byte) value.size());
        tlvData.addAll(value);
        return tlvData;
    }
}
