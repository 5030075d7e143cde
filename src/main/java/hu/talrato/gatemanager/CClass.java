/*
 * Holds the app's shared static state and helpers: connection and account fields other classes
 * read and write, Handler message codes, one-button modal dialogs, form encoding of a JSONObject
 * for a POST body, colon removal and reinsertion, a small preference store for myEmail, and a
 * keyed hex scrambler whose saldecode reverses salencode. The fields of CClass itself are static,
 * so every caller shares one copy. sharedPrefRead loads myEmail from preferences and
 * sharedPrefRefresh saves it back.
 */
package hu.talrato.gatemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Iterator;

import org.json.JSONObject;

class CClass {

    static boolean BTisONatStart;

    static String SERVER = "gate.example";
    /**
     * Callback of webHTTPSPostTask: onError gets the exception message when the request throws,
     * otherwise onTaskComplette gets the response body or "false : " plus a non-200 status.
     */
    interface WebCompletteListener {
        void onTaskComplette(String result);
        void onError(String error);
    }
    static boolean mySDPermisson = false;
    static boolean myBTPermisson = false;
    static boolean wifion = false;
    static boolean darklight = false;
    static byte gsm_type;
    static BluetoothAdapter myBluetoothAdapter;
    static BluetoothDevice device;
    static String Mac = "";
    static String Password = "";

    static String myEmail = "";
    static String Email = "";
    static String URL = "";
    static String CONTROLPHP = "gate.example/gate/control_gate.php";
    static String Place = "";
    static String Pass = "";
    static String SSID = "";
    static String pID = ""; //database index

    static ArrayAdapter<BluetoothDevice> BTAdapter;
    static ArrayAdapter<String> NameAdapter;

    static final int MESSAGE_DEVICE_NAME = 4;
    static final String DEVICE_NAME = "device_name";
    static final int MESSAGE_DOWNLOAD_OK = 1;
    static final int MESSAGE_DOWNLOAD_NOK = 2;
    static final int MESSAGE_DEVICE_LOST = 7;
    static final int MESSAGE_REFRESH = 6;
    static final int MESSAGE_UNABLE = 5;

    /**
     * These reuse the values 1 to 3 of the group above.
     */
    static final int MESSAGE_STATE_CHANGE = 1;
    static final int MESSAGE_READ = 2;
    static final int MESSAGE_WRITE = 3;

    /**
     * Shows a dialog built from dialog_ok with text as its title; setCancelable(false) blocks
     * back-press and outside taps, so only btnOK closes it.
     */
    static void AlertOK(String text, Activity activity) {
        final AlertDialog.Builder alertDialogBuilderOK = new AlertDialog.Builder(activity,
                R.style.AppThemeDialog);

        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        final View dialogLayout = inflater.inflate(R.layout.dialog_ok, new LinearLayout(activity), false);
        alertDialogBuilderOK.setView(dialogLayout);
        alertDialogBuilderOK
                .setCancelable(false);
        final AlertDialog alertDialogOK = alertDialogBuilderOK.create();
        final TextView tvTitle = dialogLayout.findViewById(R.id.tvTitle);
        final Button btnOK = dialogLayout.findViewById(R.id.btnOK);
        tvTitle.setText(text);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialogOK.dismiss();
            }
        });

        alertDialogOK.show();
    }

    /**
     * Same dialog as AlertOK, but the button also ends the task: finishAndRemoveTask on API 21 and
     * later, finishAffinity before that.
     */
    static void AlertFinish(String text, Activity activity) {
        final AlertDialog.Builder alertDialogBuilderOK = new AlertDialog.Builder(activity,
                R.style.AppThemeDialog);
        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        final View dialogLayout = inflater.inflate(R.layout.dialog_ok, new LinearLayout(activity), false);
        alertDialogBuilderOK.setView(dialogLayout);
        alertDialogBuilderOK
                .setCancelable(false);
        final AlertDialog alertDialogOK = alertDialogBuilderOK.create();
        final TextView tvTitle = dialogLayout.findViewById(R.id.tvTitle);
        final Button btnOK = dialogLayout.findViewById(R.id.btnOK);
        tvTitle.setText(text);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialogOK.dismiss();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    activity.finishAndRemoveTask();
                } else {
                    activity.finishAffinity();
                }
            }
        });
        alertDialogOK.show();
    }

    /**
     * Joins URL-encoded key=value pairs with '&' in the order keys() yields them, values via
     * toString; {"a":"x y","b":1} gives a=x+y&b=1, and an empty object gives "".
     */
    static String getPostDataString(JSONObject params) throws Exception {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> itr = params.keys();

        while (itr.hasNext()) {

            String key = itr.next();
            Object value = params.get(key);

            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));

        }
        return result.toString();
    }

    /**
     * Drops every ':' and keeps the rest in order, so "AB:CD:EF" becomes "ABCDEF".
     */
    static String noPoint(String act) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < act.length(); i++) {
            if (!act.substring(i,i+1).equals(":")) {
                sb.append(act.substring(i, i + 1));
            }
        }
        return sb.toString();
    }

    /**
     * Puts a ':' after each odd index except the last, so "ABCDEF" gives "AB:CD:EF" and "ABC"
     * gives "AB:C".
     */
    static String rePoint(String act) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < act.length(); i++) {

            sb.append(act.substring(i, i+1));
            if ((i % 2 == 1) & (i < act.length()-1)) sb.append(":");
        }
        return sb.toString();
    }

    /**
     * Holder for one button; fields a constructor does not take stay null, e.g. the three-argument
     * constructor leaves sequence and color null.
     */
    public static class buttonArray {

        String title;
        String command;
        byte[] commandbyte;
        Integer sequence;
        Integer color;

        buttonArray(String title, String command, Integer sequence, Integer color) {
            this.title = title;
            this.command = command;
            this.sequence = sequence;
            this.color = color;
        }

        buttonArray(String title, String command, byte[] commandbyte) {
            this.title = title;
            this.command = command;
            this.commandbyte = commandbyte;
        }

        public buttonArray(String title, String command, Integer sequence, Integer color, byte[] commandbyte) {
            this.title = title;
            this.command = command;
            this.sequence = sequence;
            this.color = color;
            this.commandbyte = commandbyte;
        }

        public String getTitle() {
            return title;
        }

        public String getCommand() {
            return command;
        }

        public Integer getSequence() {
            return sequence;
        }

        public Integer getColor() {
            return color;
        }

        public byte[] getCommandByte() {
            return commandbyte;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setCommand(String command) {
            this.command = command;
        }

        public void setSequence(Integer sequence) {
            this.sequence = sequence;
        }

        public void setColor(Integer color) {
            this.color = color;
        }

        public void setCommandbyte(byte[] commandbyte) {
            this.commandbyte = commandbyte;
        }
    }

    /**
     * versionPref marks whether the email was stored: at 0 it writes version 1 and the in-memory
     * myEmail, at 1 it loads myEmail, empty if absent; any other value leaves myEmail as it is.
     */
    static void sharedPrefRead(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        int userVersion = prefs.getInt("versionPref", 0);
        // Now check the versions
        switch (userVersion) {
            case 0:
                final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                editor.putInt("versionPref", 1);
                editor.putString("myEmail", myEmail);
                editor.apply();
                break;

            case 1:
                myEmail = prefs.getString("myEmail", "");
                break;
        }
    }

    static void sharedPrefRefresh(Activity activity) {
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        editor.putString("myEmail", myEmail);
        editor.apply();
    }

    /**
     * Output is hex, two digits per byte, byte i XORed with key byte i%4 (bits 0-7 at i=0, 8-15 at
     * i=1, and so on, repeating after i=3). Byte 0 is a random seed; then come marker/payload
     * pairs, and a payload holds the next character XORed with the seed only when the raw marker
     * has bit 1 (value 2) set, otherwise it is random filler. Length is thus random; empty input
     * yields only the seed's two digits.
     */
    static String salencode(Integer key, String toBeEncode) {
        StringBuilder sb = new StringBuilder();
        byte[] ab = new byte[1];
        SecureRandom random = new SecureRandom();
        random.nextBytes(ab);
        byte seed = ab[0];
        int i = 0;
        // %02x prints a negative byte in unsigned form, so (byte)-1 gives ff and every byte is
        // exactly two digits.
        sb.append(String.format("%02x", (byte) (ab[0] ^ ((key >> (8 * (i % 4))) & 0xFF))));
        int j = 0; // index of the next character to encode
        while (j < toBeEncode.length()) {
            i++;
            random.nextBytes(ab);
            sb.append(String.format("%02x", (byte) (ab[0] ^ ((key >> (8 * (i % 4))) & 0xFF))));
            i++;
            if ((ab[0] & 2) == 2) {
                // Only the low 8 bits of the character survive the byte cast.
                sb.append(String.format("%02x", (byte) (seed ^ toBeEncode.charAt(j) ^ ((key >> (8 * (i % 4))) & 0xFF))));
                j++;
            } else {
                random.nextBytes(ab);
                sb.append(String.format("%02x", (byte) (ab[0] ^ ((key >> (8 * (i % 4))) & 0xFF))));
            }
        }
        return sb.toString();
    }

    /**
     * Recovers the seed from byte 0, then walks marker/payload pairs from odd positions and
     * decodes a payload as seed ^ byte ^ key byte only where the unmasked marker has bit 1 set.
     * Non-hex input, input shorter than two characters, or input ending inside a carrying pair
     * makes parseInt or substring throw.
     */
    static String saldecode(Integer key, String toBeDecode) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        int j = Integer.parseInt(toBeDecode.substring(2 * i, 2 * (i + 1)), 16);
        byte seed = (byte) (j ^ ((key >> (8 * (i % 4))) & 0xFF));
        // Loops while a byte remains past position i; each pass consumes bytes i+1 and i+2.
        while (2 * (i + 1) < toBeDecode.length()) {
            i++;
            j = Integer.parseInt(toBeDecode.substring(2 * i, 2 * (i + 1)), 16);
            if (((j ^ ((key >> (8 *(i%4))) & 0xFF)) & 2) == 2) {
                j = Integer.parseInt(toBeDecode.substring(2 * (i+1), 2 * (i + 2)), 16);
                // The 0xFF mask undoes the sign extension of seed, giving a char from 0 to 255.
                sb.append((char) ((seed ^ (j ^((key >> (8 * ((i+1)%4))) & 0xFF))) & 0xFF));
            }
            i++;
        }
        return sb.toString();
    }

}
