/*
 * Sends the XCLOSE_NUT command and returns true only when its tagged status is OK.
 */
package com.dormeren.vvmclient.android.service.imap;

import com.sun.mail.iap.ProtocolException;
import com.sun.mail.iap.Response;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.protocol.IMAPProtocol;

public class CloseNutCommand implements IMAPFolder.ProtocolCommand {

    public CloseNutCommand() {
    }

    public Object doCommand(IMAPProtocol imap_proto)
            throws ProtocolException {
        Boolean cresult = false;
        // Passing null sends the command with no arguments.
        Response[] resp_array = imap_proto.command("XCLOSE_NUT", null);
        Response response = resp_array[resp_array.length - 1];
        if (response.isOK()) {
            cresult = true;
        }
        // All responses go to the registered handlers before handleResult processes the final
        // status.
        imap_proto.notifyResponseHandlers(resp_array);
        /* Don't forget this!! */
        imap_proto.handleResult(response);
        return cresult;
    }
}
