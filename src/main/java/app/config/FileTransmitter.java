package app.config;

import common.LengthCodec;
import common.Logger;
import app.pos.Checksum;

import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Sends a file to the device with command "Q7", one 900-byte chunk per reply with code 0. A 10
 * second timer runs while a reply is awaited.
 */
public class FileTransmitter {

    public String filePath;

    public ByteWriter writer;

    public ArrayList<ArrayList<Byte>> fileChunks = new ArrayList<ArrayList<Byte>>();

    // Thread para tiempo de espera máximo
    public Thread thread;

    public boolean running = false;

    public ProtocolListener callback;

    public FileTransmitter(ProtocolListener callback, ByteWriter writer,
                           String filePath) {
        this.filePath = filePath;
        this.running = true;
        this.writer = writer;
        this.callback = callback;
    }

    /**
     * Entrada de BluetoothMessageHandler: mientras la transferencia sigue en curso los bytes son
     * suyos, incluida la respuesta que la termina.
     *
     * @return true si los bytes fueron consumidos
     */
    public boolean handleBytes(short[] buffer) {
        if (!running) {
            return false;
        }
        processResponse(buffer);
        return true;
    }

    /**
     * Procesa una respuesta completa
     *
     * @param buffer Bufffer de bytes con los datos leidos
     * @return Booleano indicando si el proceso sigue en ejecuci&oacute;n
     */
    public boolean processResponse(short[] buffer) {
        // Once stopped, every later response is ignored and the timer is left as it is.
        if (!running) {
            return running;
        }
        // Any response cancels the pending timeout. It is restarted when something new is sent,
        // and after a lone ACK, which still awaits the full response.
        stopTimer();
        if (buffer.length == 1) {
            // Verifica si el codigo de respuesta es de confirmacion
            // Si es de confirmacion, continua ejecucion
            // Si es cualquier otro caracter se termina con error
            Logger.log(String.format("Recibi un carater de control: %x", buffer[0]));
            switch (buffer[0]) {
                // A lone 0x06 is an ACK. The transfer keeps running and waits for the full
                // response, again bounded by 10 seconds.
                case 0x06:
                    thread = new Thread(timeout, "timer");
                    thread.start();
                    break;
                default:
                    // Any other single byte ends the transfer with error 99.
                    running = false;
                    ((PinpadProtocolHandler) callback)
                            .sendErrorCode(99, "Q7");
                    stopTimer();
            }
        } else if (buffer.length > 1) {
            //Si a=es más de 1 byte y no se recibio ningún error
            // Se envia caracter de confirmacion
            byte ack [] = {0x06};
            // A multi-byte reply is acknowledged before it is parsed.
            writer.write(ack);
            if (thread == null) {
                // Restarts the timer so the next reply is also bounded by 10 seconds.
                thread = new Thread(timeout, "timer");
                thread.start();
            }
            ArrayList<Byte> result = new ArrayList<Byte>();
            for (int i = 0; i < buffer.length; i = ByteListUtil.addByteAndAdvance((byte) buffer[i], result, i, 1)) {

            }
            // Strips a leading ACK and then STX, so the response code lands at indexes 2 and 3.
            if (result.get(0) == 0x06) {
                result.remove(0);
            }
            if (result.get(0) == 0x02) {
                result.remove(0);
            }

            //Se obtiene el código de respues y se pasa a integer para poder hacer el switch
            int code = Integer.parseInt(String.format("%c%c", result.get(2), result.get(3)));
            switch (code) {
                case 0:
                    //Si se retorna el código 0, entonces se procede a enviar los siguientes
                    //bloques de archivos
                    if (fileChunks.size() == 0) {
                        //Si el archivo ya fue enviado, entonces marcamos que terminó la ejecución
                        //y que todo fue exitoso
                        ((PinpadProtocolHandler) callback)
                                .sendResponseWithCode(new JsonObject(), 0, "Q7");
                        // Success is reported once the list is empty. The sendNextChunk call below
                        // then only stops the timer started above.
                        running = false;
                    }
                    sendNextChunk();
                    break;
                default:
                    running = false;
                    // Si la respuesta no es códgio 0, por lo cual, hubo algún error
                    // tratamos de convertir el código
                    ((PinpadProtocolHandler) callback).
                            sendErrorCode(code, "Q7");
                    stopTimer();
            }
        }
        return running;
    }

    /**
     * Carga el archivo indicado en el objeto y lo transforma en una
     * serie de fragmentos de 900 bytes
     *
     * @throws IOException
     */
    public void loadFile() throws IOException {
        File file = new File(filePath);

        fileChunks = new ArrayList<ArrayList<Byte>>();
        ArrayList<Byte> chunk = new ArrayList<Byte>();

        // The whole file is read into one array, so its length must fit in an int.
        int size = (int) file.length();

        BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));

        byte[] bytes = new byte[size];

        buf.read(bytes, 0, bytes.length);

        /*Se dividen todos los bytes que forman el archivo
        en varios paquete para su posterior envío al PinPad, ya que este
        no puede recibir archivos muy grandes de una sola vez*/

        for (int i = 0; i < size; i++) {
            chunk.add(bytes[i]);
            // Cortar cada 900 posiciones
            if (chunk.size() == 900) {
                fileChunks.add(chunk);
                chunk = new ArrayList<Byte>();
            }
        }

        // The last partial chunk is always added, and an empty chunk follows as a terminator. For
        // example, 2000 bytes gives chunks of 900, 900, 200 and 0, while 1800 bytes gives 900,
        // 900, 0 and 0.
        fileChunks.add(chunk);
        // Agregar un chunk vacío
        fileChunks.add(new ArrayList<Byte>());

        buf.close();

    }

    /**
     * Envia el siguiente fragmento de archivo
     */
    public final void sendNextChunk() {
        // Frame layout is STX, 'Q', '7', 2-byte length, data, ETX, checksum. A 200-byte chunk
        // gives a 207-byte frame.
        if (fileChunks.size() > 0) {
            // Primero se obtiene el fragmento actual a enviar
            ArrayList<Byte> chunk = fileChunks.get(0);

            // Se crea lista de salida
            ArrayList<Byte> out = new ArrayList<Byte>();
            // Se anaden los datos de comando
            char[] command = "Q7".toCharArray();
            ArrayList<Byte> toBytes = new ArrayList<Byte>();
            for (int i = 0; i < command.length; i = ByteListUtil.addByteAndAdvance((byte) command[i], toBytes, i, 1)) {

            }
            out.addAll(toBytes);
            // Se anade el tamano del fragmento
            out.addAll(LengthCodec.encode(chunk.size(), 2));
            // Se anade el fragmento
            out.addAll(chunk);
            // Se agrega STX
            out.add(0, (byte) 0x02);

            // Se agrega el byte ETX
            out.add((byte) 0x03);
            // Se genera el checksum

            byte check = Checksum.compute(out);
            out.add(check);
            // Se crea buffer final
            byte[] outBuffer = new byte[out.size()];
            for (int i = 0; i < out.size(); i++) {
                outBuffer[i] = out.get(i);
            }

            // Se remueve el chunk de la lista
            fileChunks.remove(0);

            // Se envia el chunk
            this.writer.write(outBuffer);
            // Starts the timer only if none is running.
            if (thread == null) {
                thread = new Thread(timeout, "timer");
                thread.start();
            }

        } else {
            // Si no hay mas fragmentos, se termina la ejecucion
            stopTimer();
        }
    }

    public final void stopTimer() {
        if (thread != null) {
            // Interrupting wakes the timer's sleep, so it exits through the catch without
            // reporting a timeout.
            thread.interrupt();
            thread = null;
        }
    }

    /**
     * If no reply arrives within 10000 ms, the transfer is stopped and error 6 is reported for
     * "Q7".
     */
    public Runnable timeout = new Runnable() {
        @Override
        public void run() {
            try {
                // Wait for the specified amount of time
                Logger.log("Tengo que esperar por 10 segundos ... ");
                Thread.sleep(10000);
                // Wait time end
                Logger.log("... ya termine los 10 segundos.");
                if (thread != null) {
                    thread.interrupt();
                    thread = null;
                }
                running = false;
                ((PinpadProtocolHandler) callback)
                        .sendErrorCode(6, "Q7");
            } catch (InterruptedException ie) {
                Logger.log("InterruptedException : " + ie.getLocalizedMessage());
            }
        }
    };
}
