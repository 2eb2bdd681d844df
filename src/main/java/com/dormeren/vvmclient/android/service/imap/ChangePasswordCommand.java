/*
 * Sends the server command XCHANGE_TUI_PWD with the new and old password and turns the reply into
 * a result string. Success gives "OK"; otherwise the result is the words of any CNS1 untagged
 * responses joined with spaces. The other responses still go to the protocol's handlers before the
 * final status is handled.
 */
package com.dormeren.vvmclient.android.service.imap;

import com.sun.mail.iap.Argument;
import com.sun.mail.iap.ProtocolException;
import com.sun.mail.iap.Response;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.protocol.IMAPProtocol;
import com.sun.mail.imap.protocol.IMAPResponse;

public class ChangePasswordCommand implements IMAPFolder.ProtocolCommand {
    final String oldpwd;
    final String newpwd;

    public ChangePasswordCommand(String _oldpwd, String _newpwd) {
        oldpwd = _oldpwd;
        newpwd = _newpwd;
    }

    public Object doCommand(IMAPProtocol imap_proto)
            throws ProtocolException {
        Argument args = new Argument();
        args.writeString("PWD=" + newpwd);
        args.writeString("OLD_PWD=" + oldpwd);

        Response[] resp_array = imap_proto.command("XCHANGE_TUI_PWD", args);
        // The last response is the tagged status that decides success.
        Response response = resp_array[resp_array.length - 1];
        String cresult;
        if (!response.isOK()) {
            StringBuffer error_msg = new StringBuffer();

            for (int i=0; i<resp_array.length; i++) {
                if (resp_array[i] instanceof IMAPResponse) {
                    // Get the values here
                    IMAPResponse ir = (IMAPResponse)resp_array[i];
                    if (ir.keyEquals("CNS1")) {
                        String error_word;

                        // Each remaining atom is appended with a trailing space, so atoms A and B
                        // give "A B ".
                        while ((error_word = ir.readAtomString()) != null)
                            error_msg.append(error_word).append(' ');

                        // this response is consumed here and kept from the response handlers
                        resp_array[i] = null;
                    }
                }
            }
            cresult = error_msg.toString();
        } else
            cresult = "OK";

        // Consumed CNS1 entries are null by now; the rest reach the registered handlers before
        // handleResult acts on the status, which can throw when it is not OK.
        imap_proto.notifyResponseHandlers(resp_array);
        /* Don't forget this!! */
        imap_proto.handleResult(response);
        return cresult;
    }
}
