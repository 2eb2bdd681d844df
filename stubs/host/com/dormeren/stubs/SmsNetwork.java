// Stands in for the mobile network's SMS service between the voicemail platform and the phone under
// Robolectric: platform SMS reach the app as the radio layer hands them over (GSM SMS-DELIVER PDUs
// in the "pdus" extra of an ordered DATA_SMS_RECEIVED or SMS_RECEIVED broadcast), and the SMS the
// app sends through SmsManager (read from its shadow) are carried to the platform, whose replies
// are delivered back.
package com.dormeren.stubs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telephony.SmsManager;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public final class SmsNetwork {

    /** The port the app's binary SMS receiver listens on. */
    public static final int APP_PORT = 5499;

    private static int reference;

    private final Context app;
    private final VoicemailPlatform platform;

    public SmsNetwork(Context app, VoicemailPlatform platform) {
        this.app = app;
        this.platform = platform;
    }

    /** Delivers an SMS from the platform's number to the app's SMS port. */
    public void deliver(String text) {
        deliverToApp(app, platform.number(), text, APP_PORT);
    }

    /**
     * Carries what the app sent (the last text or data SMS in SmsManager's shadow) to the platform
     * when it is addressed to the platform's number, then delivers the platform's replies and the
     * SMS it sent on its own. Returns the number of SMS delivered to the app.
     */
    public int pumpFromApp() {
        ShadowSmsManager sms = Shadows.shadowOf(SmsManager.getDefault());
        List<String> toApp = new ArrayList<>();
        // Only the last text SMS and the last data SMS the shadow recorded are carried. If the app
        // sent several since the previous pump, the earlier ones never reach the platform, unlike
        // a real network, which carries each one.
        ShadowSmsManager.TextSmsParams text = sms.getLastSentTextMessageParams();
        if (text != null) {
            sms.clearLastSentTextMessageParams();
            // An SMS for any other number is dropped here, whereas a network would deliver it to
            // that number.
            if (platform.number().equals(text.getDestinationAddress())) {
                toApp.addAll(platform.onClientSms(text.getText()));
            }
        }
        ShadowSmsManager.DataMessageParams data = sms.getLastSentDataMessageParams();
        if (data != null) {
            sms.clearLastSentDataMessageParams();
            if (platform.number().equals(data.getDestinationAddress())) {
                toApp.addAll(platform.onClientSms(new String(data.getData(), StandardCharsets.UTF_8)));
            }
        }
        toApp.addAll(platform.takeOutbox());
        for (String s : toApp) {
            deliver(s);
        }
        return toApp.size();
    }

    /** Delivers a port-addressed SMS as DATA_SMS_RECEIVED to sms://localhost:port. */
    public static void deliverToApp(Context app, String fromNumber, String text, int port) {
        broadcast(app, new Intent("android.intent.action.DATA_SMS_RECEIVED", Uri.parse("sms://localhost:" + port)),
                pdus(fromNumber, text, port));
    }

    /** Delivers a plain text SMS (no port header) as SMS_RECEIVED. */
    public static void deliverTextToApp(Context app, String fromNumber, String text) {
        broadcast(app, new Intent("android.provider.Telephony.SMS_RECEIVED"), pdus(fromNumber, text, -1));
    }

    /**
     * Sends the ordered broadcast the radio layer sends. Robolectric registers manifest receivers
     * by action only, so receivers for a port-addressed SMS (whose filter names scheme and port)
     * are found as Android finds them, through the package manager, and get it addressed to them.
     */
    private static void broadcast(Context app, Intent intent, Object[] pdus) {
        intent.putExtra("pdus", pdus);
        intent.putExtra("format", "3gpp");
        if (intent.getData() == null) {
            app.sendOrderedBroadcast(intent, null);
        } else {
            for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
                app.sendOrderedBroadcast(new Intent(intent).setClassName(r.activityInfo.packageName,
                        r.activityInfo.name), null);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * GSM SMS-DELIVER PDUs without SMSC, with a port header when port >= 0, split with a
     * concatenation header when needed. The text is UCS-2 (DCS 08): SDK 35 decodes an 8-bit body
     * as GSM characters (config_sms_decode_gsm_8bit_data), which would turn '_' into another sign.
     */
    static Object[] pdus(String from, String text, int port) {
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        int portHeader = port >= 0 ? 6 : 0;
        int single = 140 - (portHeader > 0 ? 1 + portHeader : 0);
        int chunk = body.length <= single ? Math.max(body.length, 1) : (140 - 1 - portHeader - 5) & ~1;
        int parts = Math.max(1, (body.length + chunk - 1) / chunk);
        int ref = ++reference & 0xff;
        String digits = from.replace("+", "");
        Calendar now = Calendar.getInstance();
        int[] time = {now.get(Calendar.YEAR) % 100, now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
            now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND), 0};
        Object[] pdus = new Object[parts];
        for (int i = 0; i < parts; i++) {
            ByteArrayOutputStream udh = new ByteArrayOutputStream();
            if (portHeader > 0) {
                udh.writeBytes(new byte[] {5, 4, (byte) (port >> 8), (byte) port, 0, 0});
            }
            if (parts > 1) {
                udh.writeBytes(new byte[] {0, 3, (byte) ref, (byte) parts, (byte) (i + 1)});
            }
            ByteArrayOutputStream p = new ByteArrayOutputStream();
            p.write(0x00);
            p.write(udh.size() > 0 ? 0x44 : 0x04);
            p.write(digits.length());
            p.write(from.startsWith("+") ? 0x91 : 0x81);
            for (int d = 0; d < digits.length(); d += 2) {
                int hi = d + 1 < digits.length() ? digits.charAt(d + 1) - '0' : 0xf;
                p.write(hi << 4 | (digits.charAt(d) - '0'));
            }
            p.write(0x00);
            p.write(0x08);
            for (int t : time) {
                p.write((t % 10) << 4 | t / 10);
            }
            int off = i * chunk, len = Math.min(chunk, body.length - off);
            p.write((udh.size() > 0 ? 1 + udh.size() : 0) + len);
            if (udh.size() > 0) {
                p.write(udh.size());
                p.writeBytes(udh.toByteArray());
            }
            p.write(body, off, len);
            pdus[i] = p.toByteArray();
        }
        return pdus;
    }
}
