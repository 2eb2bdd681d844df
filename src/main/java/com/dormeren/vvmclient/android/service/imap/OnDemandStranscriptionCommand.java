/*
 * Sends a custom IMAP command asking the server to transcribe one message, identified by UID, and
 * turns the reply into a string. A successful final response yields "OK". Otherwise the words of
 * any untagged CNS4 responses are joined into the result, and those responses are removed before
 * the remaining responses go to the protocol's handlers.
 */
package com.dormeren.vvmclient.android.service.imap;

import com.sun.mail.iap.Argument;
import com.sun.mail.iap.ProtocolException;
import com.sun.mail.iap.Response;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.protocol.IMAPProtocol;
import com.sun.mail.imap.protocol.IMAPResponse;

public class OnDemandStranscriptionCommand implements IMAPFolder.ProtocolCommand {

    final String messageUID;

    public OnDemandStranscriptionCommand(String _messageUID_) {
        messageUID = _messageUID_;
    }

    @Override
    public Object doCommand(IMAPProtocol imap) throws ProtocolException {
        Argument args = new Argument();

        // The UID travels as one string argument, e.g. "UID=42".
        args.writeString("UID=" + messageUID);

        String cresult;

        Response[] resp_array = imap.command("XTRANSCRIBE_", args);
        // The last response is the tagged completion of this command; any earlier ones are
        // untagged.
        Response response = resp_array[resp_array.length - 1];

        if (!response.isOK()) {
            StringBuffer error_msg = new StringBuffer();
            for (int i = 0; i < resp_array.length; i++) {
                if (resp_array[i] instanceof IMAPResponse) {
                    IMAPResponse ir = (IMAPResponse) resp_array[i];
                    if (ir.keyEquals("CNS4")) {
                        String error_word;
                        while ((error_word = ir.readAtomString()) != null) {
                            error_msg.append(error_word).append(' ');
                        }
                        // Nulling the entry keeps the CNS4 response from being dispatched by
                        // notifyResponseHandlers below.
                        resp_array[i] = null;
                    }
                }
            }
            // Each word is followed by a space, and with no CNS4 responses the result is empty, so
            // callers comparing against "OK" still see failure.
            cresult = error_msg.toString();
        } else {
            cresult = "OK";
        }

        // Dispatch untagged responses.
        imap.notifyResponseHandlers(resp_array);
        // Handle result of this command
        imap.handleResult(response);
        return cresult;
    }
}
