/*
 * Opens one static RFCOMM serial-port socket to a telescope adapter and exchanges command and
 * reply bytes over it. openConnection uses the adapter address saved in the default preferences,
 * or else tries each bonded device until one connects; openSocket tries the standard serial-port
 * service record and then channel 1. doTelescopeCommand needs an open socket, and closeConnection
 * releases it; all three share btSock.
 */
package com.norvelin.skysafari.scope;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.preference.PreferenceManager;

import com.norvelin.skysafari.SkySafariActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

public class BluetoothConnection {

    public static String BT_ADAPTER_ADDR_KEY = "BTAdapterAddr";
    public static String BT_ADAPTER_NAME_KEY = "BTAdapterName";

  static BluetoothSocket btSock;

    /**
     * Returns null when there is no adapter or no connection succeeds. Without a saved address, a
     * btSock left from an earlier call skips the bonded-device loop and is returned as is.
     */
    public static  BluetoothSocket openConnection() {
      BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
      if(btAdapter != null) {
        String addrInPref = PreferenceManager.getDefaultSharedPreferences(SkySafariActivity.currentActivity).getString(BT_ADAPTER_ADDR_KEY, null);
        if (addrInPref != null) {
          BluetoothDevice btDevice = btAdapter.getRemoteDevice(addrInPref);
          openSocket(btDevice);
        } else {
          Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
          Iterator<BluetoothDevice> itr = pairedDevices.iterator();

          while (btSock == null && itr.hasNext()) {
            BluetoothDevice btDevice = itr.next();
            openSocket(btDevice);
          }
        }
      }
      return btSock;
    }

    private static void openSocket(BluetoothDevice btDevice) {
        // Well-known Serial Port Profile UUID.
        UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); // Standard
        try {
            btSock = btDevice.createRfcommSocketToServiceRecord(uuid);

            if(btSock != null)
                btSock.connect();
        } catch (Exception e1) {
            // The failed socket is closed and cleared so the fallback starts clean and the
            // caller's loop sees null on total failure.
            if (btSock != null) try { btSock.close(); } catch (IOException e) { }
            btSock = null;
            // Fall back to opening the socket on channel 1 via reflection
            e1.printStackTrace();
            try {
            Method m;
            // createRfcommSocket(int) is not public API, so it is reached by reflection, here on
            // RFCOMM channel 1.
            m = btDevice.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
            btSock = (BluetoothSocket)m.invoke(btDevice, Integer.valueOf(1));
            if(btSock != null)
                btSock.connect();
            } catch (Exception e2) {
              if (btSock != null) try { btSock.close(); } catch (IOException e) { }
              btSock = null;
              e2.printStackTrace();
            }

        }
    }

    /**
     * Returns 0 on success, -13 on timeout, -9 if the write fails and -8 if the streams are
     * unavailable or a read fails. reply needs room for replyLen + 1 bytes because a zero is
     * stored after the data. With replyLen below 1 the command is sent and 0 returned without
     * reading.
     */
    public static int doTelescopeCommand(byte[] command0,
            int commandLen, byte[] reply,
            int replyLen, byte stopChar,
            int timeoutInMS) {
        byte[] readBuf = new byte[256];
        int err = -8;
        int bytes;

        InputStream inputStream;
        OutputStream outputStream;

        try {
            outputStream = btSock.getOutputStream();
            inputStream = btSock.getInputStream();

            // Just before sending data, we drain any data from the serial
            // device, in case some unsolicited data is still coming in.
            while (command0 != null && (bytes = inputStream.available()) >= 1) {
                bytes = Math.min(bytes, readBuf.length);
                inputStream.read(readBuf, 0, bytes);
            }
        } catch (Exception e) {
            return err;
        }

        long longTimeoutInMS;
        long timeout;
        try {
            if (commandLen > 0 && command0 != null) {
                outputStream.write(command0);
                outputStream.flush();
            }

            // Read numBytes or until timeout.
            if (replyLen < 1)
                return 0;
            longTimeoutInMS = timeoutInMS;
            long now = System.currentTimeMillis();
            timeout = now + longTimeoutInMS;
        } catch (Exception e) {
            return -9;
        }

        try {
            int totalRead = 0;
            int numBytes = 0;
            while (true) {
                long now = System.currentTimeMillis();
                if (now >= timeout) {
                    err = -13;
                    break;
                }
                bytes = inputStream.available();
                if (bytes < 1) {
                    Thread.sleep(1);
                    continue;
                }
                // Reading one byte at a time lets the stop character be checked on every byte.
                numBytes = inputStream.read(reply, totalRead, 1);
                // The timeout restarts after each byte, so it bounds the gap between bytes; with
                // 500 ms, bytes arriving every 300 ms never time out.
                timeout = System.currentTimeMillis() + longTimeoutInMS;
                totalRead += numBytes;
                if (totalRead >= replyLen)
                    break;
                if (stopChar != 0 && reply[totalRead - 1] == stopChar)
                    break;
            }
            // Zero-terminates the reply like a C string.
            reply[totalRead] = 0;
            // Report a timeout, otherwise success
            return err == -13 ? err : 0;

        } catch (Exception e) {
            return err;
        }
    }

 public static void closeConnection() {
     if (btSock == null) {
         return;
     }
     try {
         // Streams are closed before the socket; an IOException along the way leaves btSock set.
         btSock.getInputStream().close();
         btSock.getOutputStream().close();
         btSock.close();
         btSock = null;
       } catch (IOException e) {
       }
   }
}
