/*
 * Wraps the Android Bluetooth adapter for RFCOMM links and for finding nearby devices, reporting
 * every event to the caller's Handler as numbered messages. start() opens a listening
 * AcceptThread, and connected() swaps any pending or live link for a ConnectedThread that polls
 * incoming bytes and writes outgoing ones. ConnectThread dials a device and hands its socket to
 * connected(). The int state field drives this: start() sets 1, connected() sets 3, and write()
 * and the accept loop check it under the service's lock. startDiscovery() registers
 * discoveryReceiver on activityRef, which collects matching unbonded devices and publishes them
 * when the scan ends.
 */
package app.bluetooth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lorneno.terminallibrary.models.DeviceDTO;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BluetoothService {

    /**
     * The secure flag picks one of these UUIDs for both listening and dialling, so a peer connects
     * only if it uses the same one.
     */
    public static final UUID SECURE_UUID = UUID.fromString("d6cda4b2-4903-11e8-842f-0ed5f89f718b");
    public static final UUID INSECURE_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public final BluetoothAdapter adapter;
    public final Handler handler;
    public AcceptThread acceptThread;
    public ConnectThread connectThread;
    public ConnectedThread connectedThread;
    /**
     * Link state code: 0 after construction, 1 set by start(), 3 set by connected(). Every change
     * should go through setState() so the handler sees message 1.
     */
    public int state;
    /**
     * Read by ConnectThread when it is built and by the reconnect paths. start() updates it only
     * when it creates a new AcceptThread.
     */
    public boolean secure;
    /**
     * Must be set before startDiscovery(), which registers the broadcast receiver on this
     * activity.
     */
    public Activity activityRef;
    public Gson gson = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Keyed by device name with the address as value, so two devices reporting the same name keep
     * only the last one found.
     */
    public Map<String, String> discoveredDevices = new HashMap<>();
    public MutableLiveData<List<DeviceDTO>> devicesLiveData = new MutableLiveData<>();
    /**
     * The activity that discoveryReceiver is already registered on, compared with activityRef to
     * avoid registering twice.
     */
    public Activity receiverActivity;

    /**
     * Starts in state 0 with secure mode. No thread runs until start() is called.
     */
    public BluetoothService(Handler handler) {
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        this.state = 0;
        this.secure = true;
        this.handler = handler;

    }

    /**
     * Drops any outgoing attempt and any live link, then listens. Its catch paths call it again to
     * fall back to listening after a failure.
     */
    public synchronized void start(boolean secure) {

        if (this.connectThread != null) {

            this.connectThread.cancel();
            this.connectThread = null;

        }

        if (this.connectedThread != null) {

            this.connectedThread.cancel();
            this.connectedThread = null;

        }

        // Set before the AcceptThread runs, so its loop condition holds and an accepted socket
        // falls into the state 1 branch.
        setState(1);

        // An existing listener is kept as is. For example, start(false) while a secure listener
        // runs leaves secure true and the secure UUID in use.
        if(this.acceptThread == null){

            this.acceptThread = new AcceptThread(secure);
            this.acceptThread.start();

            this.secure = secure;
        }
    }

    /**
     * Takes ownership of a connected socket from ConnectThread or AcceptThread, keeping at most
     * one link alive.
     */
    @SuppressLint("MissingPermission")
    public synchronized void connected(BluetoothSocket socket,BluetoothDevice device,final String socketType) {

        if (this.connectThread != null) { this.connectThread.cancel(); this.connectThread = null; }

        if (this.connectedThread != null) { this.connectedThread.cancel(); this.connectedThread = null; }

        // Closing the server socket makes the blocked accept() throw, which ends the AcceptThread
        // loop.
        if (this.acceptThread != null) { try {
            this.acceptThread.serverSocket.close();
            this.acceptThread.serverSocket = null;
        } catch (IOException exception){ Log.e("Error",String.valueOf(exception.getMessage())); }
            this.acceptThread = null;
        }

        this.connectedThread = new ConnectedThread(socket);
        this.connectedThread.start();

        // Message 4 carries the peer's name and address in its bundle.
        Message message = handler.obtainMessage(4);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", device.getName());
        bundle.putString("device_address", device.getAddress());
        message.setData(bundle);
        handler.sendMessage(message);

        // Set last, so write() discards data until the ConnectedThread exists, and the accept
        // loop's condition stops it.
        setState(3);
    }

    /**
     * Logs the transition, for example "setState() 1 -> 3", then posts message 1 with the new
     * state in arg1.
     */
    public final synchronized void setState(int state){
        Log.d("BluetoothService","setState() " + this.state + " -> " + state);
        this.state = state;
        handler.obtainMessage(1, state, -1).sendToTarget();
    }

    /**
     * Sends data only while the state is 3. In any other state the bytes are dropped silently.
     */
    public void write(byte[] data){

        ConnectedThread r;

        synchronized (this){

            if (this.state != 3) return;

            // The thread reference is copied under the lock, and the blocking socket write then
            // runs outside it, so other synchronized calls are not held up.
            r = this.connectedThread;

        }

        r.write(data);

    }

    /**
     * Owns the socket of the live link: run() reads from it, write() sends on it, and cancel()
     * closes it.
     */
    public class ConnectedThread extends Thread {

        public final BluetoothSocket socket;
        public final InputStream inputStream;
        public final OutputStream outputStream;

        /**
         * If the streams cannot be obtained, the fields stay null.
         */
        public ConnectedThread(BluetoothSocket socket) {

            this.socket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            try {
                tmpIn = this.socket.getInputStream();
                tmpOut = this.socket.getOutputStream();
            } catch (IOException ignored) {}

            this.inputStream = tmpIn;
            this.outputStream = tmpOut;

        }

        @Override
        public void run() {

            // The reader is never read from. It exists so that closing it in finally also closes
            // the socket's input stream.
            BufferedReader buffer = new BufferedReader(new InputStreamReader(inputStream));
            byte[] bytes = null;
            List<Byte> receivedBytes = new ArrayList<>();
            try {

                while (true) {

                    // Polls the byte count instead of blocking in read. Once the socket is closed,
                    // this or the read throws IOException and leads to the catch path.
                    int number_of_bytes = inputStream.available();

                    if (number_of_bytes>0) {

                        Log.d("MAIN_APP","RECEIVE # de bytes disponibles : " + number_of_bytes + "");
                        bytes = new byte[number_of_bytes];
                        // Reads at most the bytes reported available. Only the n actually read are
                        // used.
                        int n = inputStream.read(bytes, 0, number_of_bytes);
                        for (int i = 0; i < n; i++) receivedBytes.add(bytes[i]);
                        short[] shorts = new short[n];
                        // Each byte is sign-extended, so byte 0xFF arrives as short -1 and 0x41 as
                        // 65.
                        for (int i = 0; i < n; i++) shorts[i] = bytes[i];
                        // Message 2 carries the count in arg1 and the short array in obj.
                        if (n > 0) handler.obtainMessage(2, n, -1, shorts).sendToTarget();
                    }

                }

            } catch (IOException e) {

                // After a read failure the service returns to listening through start(), which
                // also cancels this thread. Only then is "Connection lost" reported as message 12.
                BluetoothService.this.start(secure);
                Message message = handler.obtainMessage(12);
                Bundle bundle = new Bundle();
                bundle.putString("error_description", "Connection lost");
                message.setData(bundle);
                handler.sendMessage(message);

            }finally {try { buffer.close(); } catch (IOException e) { Log.e("Error",String.valueOf(e.getMessage()));}}
        }

        /**
         * Called through BluetoothService.write(), which has already checked that the state is 3.
         */
        private void write(byte[] buffer){

            try {

                outputStream.write(buffer);

                outputStream.flush();
                Log.d("MAIN_APP","ENVIANDO : "+new String(buffer));
                // After a successful flush, message 3 echoes the sent buffer in obj. On failure
                // only a log entry is written.
                handler.obtainMessage(3, -1, -1, buffer).sendToTarget();

            } catch (IOException exception){ Log.e("Error",String.valueOf(exception.getMessage())); }
        }

        /**
         * Closing the socket unblocks run(), which then goes through its IOException path.
         */
        public void cancel(){

            try { this.socket.close(); } catch (IOException exception){ Log.e("Error",String.valueOf(exception.getMessage())); }

        }

    }

    /**
     * Dials one device on its own thread. On success it passes the socket to connected(). On
     * failure it returns the service to listening.
     */
    public class ConnectThread extends Thread {

        public final BluetoothSocket socket;
        public final BluetoothDevice device;

        @SuppressLint("MissingPermission")
        public ConnectThread(BluetoothDevice device) {

            this.device = device;
            BluetoothSocket tempSocket = null;

            try {
                // The UUID follows the secure flag as it stands when this thread is built, not
                // when it runs.
                tempSocket = device.createRfcommSocketToServiceRecord(secure ? SECURE_UUID : INSECURE_UUID);
            } catch (IOException exception){ Log.e("Error",String.valueOf(exception.getMessage())); }

            this.socket = tempSocket;

        }

        @Override @SuppressLint("MissingPermission")
        public void run() {
            // Discovery is stopped first, because an ongoing inquiry slows down the blocking
            // connect().
            adapter.cancelDiscovery();
            String error = "";
            try { this.socket.connect(); }
            catch (IOException exception){ error = exception.getLocalizedMessage();
                try { this.socket.close(); }
                catch (IOException exception2){ Log.e("Error",String.valueOf(exception2.getMessage()));}
                // Listening resumes before message 11 reports the failure and the exception text.
                BluetoothService.this.start(BluetoothService.this.secure);
                Message message = handler.obtainMessage(11);
                Bundle bundle = new Bundle();
                bundle.putString("error_description", "Connection failed. " + error);
                message.setData(bundle);
                handler.sendMessage(message);
                return;
            }
            // Cleared first, because connected() cancels a non-null connectThread, which would
            // close the very socket being handed over.
            synchronized (BluetoothService.this){ BluetoothService.this.connectThread = null; }
            BluetoothService.this.connected(socket,device,null);
        }

        public void cancel(){

            try { this.socket.close(); } catch (IOException exception) { Log.e("Error",String.valueOf(exception.getMessage()));}

        }

    }

    /**
     * Waits for incoming connections on the server socket until a link exists, running is cleared,
     * or the socket is closed.
     */
    public class AcceptThread extends Thread {

        public BluetoothServerSocket serverSocket;
        public boolean running = true;

        @SuppressLint("MissingPermission")
        public AcceptThread(boolean secure) {

            BluetoothServerSocket tempSocket = null;

            try {

                if (secure) {

                    tempSocket = adapter.listenUsingRfcommWithServiceRecord("Bluetooth Secure", SECURE_UUID);

                } else {

                    // Both modes register the same service name. Only the UUID differs.
                    tempSocket = adapter.listenUsingRfcommWithServiceRecord("Bluetooth Secure", INSECURE_UUID);

                }

            } catch (IOException exception){ Log.e("Error",String.valueOf(exception.getMessage())); }

            this.serverSocket = tempSocket;

        }

        @Override
        public void run() {

            String socketType = null;
            setName("AcceptThread" + socketType);

            BluetoothSocket socket = null;

            // The loop ends either when state reaches 3 or when accept() throws, which happens
            // when connected() closes the server socket.
            while (state != 3 && this.running) {

                // Blocks until a peer connects.
                try { socket = this.serverSocket.accept(); }
                catch (IOException e) { break; }

                if (socket != null){

                    synchronized (BluetoothService.this){

                        // The state is checked under the service lock, so an accepted socket and a
                        // finishing ConnectThread cannot both install a link.
                        switch (state){
                            case 1:
                            // connected() is synchronized on the same object, so calling it while
                            // the lock is held simply re-enters it.
                            case 2:{ connected(socket, socket.getRemoteDevice(), null); } break;
                            case 0:
                            // In state 0, or when already connected, the extra socket is closed at
                            // once.
                            case 3: { try { socket.close(); } catch (IOException ignored){} } break;
                            default: break;
                        }

                    }
                }

            }
        }
    }

    /**
     * Handles the scan broadcasts that startDiscovery() registers for.
     */
    public final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // A device is kept only if it is unbonded, has a name, is not at the fixed
                // excluded address and passes TerminalNameFilter.isKnownTerminal.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {

                    if (!device.getAddress().equalsIgnoreCase("1F:1F:1F:1F:1F:1F")) {
                        String deviceName = device.getName();

                        if (deviceName != null) {

                            boolean isTerminal = TerminalNameFilter.isKnownTerminal(deviceName);
                            if (isTerminal){
                                discoveredDevices.put(device.getName(),device.getAddress());
                            }
                        }
                    }
                }

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

                // Message 15 is always sent when a scan ends, before the result message.
                Message message = handler.obtainMessage(15);
                Bundle bundle = new Bundle();
                bundle.putString("scan_state", "Scanning finished");
                message.setData(bundle);
                handler.sendMessage(message);

                if (!discoveredDevices.isEmpty()) {

                    // Message 7 carries the whole name-to-address map. The same entries are also
                    // published as DeviceDTOs.
                    message = handler.obtainMessage(7);
                    bundle = new Bundle();
                    bundle.putSerializable("device_name", (Serializable) discoveredDevices);
                    message.setData(bundle);
                    handler.sendMessage(message);

                    // Publicar los dispositivos encontrados como DTOs
                    List<DeviceDTO> list = new ArrayList<>();
                    for (Map.Entry<String, String> entry : discoveredDevices.entrySet()) {
                        DeviceDTO dto = new DeviceDTO();
                        dto.setName(entry.getKey());
                        dto.setAddress(entry.getValue());
                        list.add(dto);
                    }
                    // postValue delivers the list to LiveData observers on the main thread.
                    devicesLiveData.postValue(list);

                } else {

                    // Message 9 is sent instead of 7 when no device passed the filter.
                    message = handler.obtainMessage(9);
                    bundle = new Bundle();
                    bundle.putString("scan_state", "No devices found");
                    message.setData(bundle);
                    handler.sendMessage(message);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {

                // A fresh map per scan drops the results of earlier scans.
                discoveredDevices = new HashMap<>();

                Message message = handler.obtainMessage(8);
                Bundle bundle = new Bundle();
                bundle.putString("scan_state", "Scanning starting");
                message.setData(bundle);
                handler.sendMessage(message);
            }
        }
    };

    /**
     * Returns true only on Android 11 when discovery was still not running after the wait. Every
     * other path returns false, and the outcome is also reported through handler messages.
     */
    @SuppressLint("MissingPermission")
    public boolean startDiscovery() {

        // Without an activity there is nothing to register the receiver on, so message 13 is sent
        // and no scan starts.
        if (activityRef == null) {

            Message message = handler.obtainMessage(13);
            Bundle bundle = new Bundle();
            bundle.putString("error_description", "No activity defined");
            message.setData(bundle);
            handler.sendMessage(message);
            return false;

        }

        // Lista de acciones a registrar
        String[] actions = {BluetoothDevice.ACTION_FOUND,BluetoothAdapter.ACTION_DISCOVERY_FINISHED,BluetoothAdapter.ACTION_DISCOVERY_STARTED};
        String[] actionNames = {"ACTION_FOUND","ACTION_DISCOVERY_FINISHED","ACTION_DISCOVERY_STARTED"};

        // Registrar el BroadcastReceiver para cada acción, una sola vez por actividad: otra
        // registración entregaría cada broadcast una vez más.
        if (receiverActivity != activityRef) for (int i = 0; i < actions.length; i++) {
            IntentFilter filter = new IntentFilter(actions[i]);
            activityRef.registerReceiver(discoveryReceiver, filter);

            String tag = "BluetoothService";
            Log.i(tag, "Registrando " + actionNames[i]);
        }
        // Recorded after registering, so later calls with the same activity skip registration.
        receiverActivity = activityRef;


        if (!adapter.isDiscovering()) {
            adapter.startDiscovery();
            // Only on API level 30 does the code wait and then check again. The sleep blocks the
            // calling thread for 500 ms.
            if (android.os.Build.VERSION.SDK_INT == (Build.VERSION_CODES.R)) { // Check if SDK version is Android 11

                SystemClock.sleep(500); // Wait for 500 milliseconds

                // Check if discovery started successfully
                if (!adapter.isDiscovering()) {

                    // Message 18 reports that the scan did not start on Android 11.
                    Message message = handler.obtainMessage(18);
                    Bundle bundle = new Bundle();
                    bundle.putString("error_description", "Please Start GPS Service to scan BT");
                    message.setData(bundle);
                    handler.sendMessage(message);

                    return true;
                }
            }

        } else {

            // A scan is already running, so message 14 is sent and no new one is started.
            Message message = handler.obtainMessage(14);
            Bundle bundle = new Bundle();
            bundle.putString("scan_state", "Discovering in progress");
            message.setData(bundle);
            handler.sendMessage(message);

        }

        return false;
    }

}
