/*
 * Command-line client that logs in with a username and password, fetches one entity's XML by id
 * from the default or a given XBase endpoint, and prints it.
 */
package seed.xbase;

import seed.ws.xbase.server.XBase_PortType;
import seed.ws.xbase.types.Token;

public class Main {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws Exception {
        // The first three arguments are required; with fewer, these reads throw
        // ArrayIndexOutOfBoundsException.
        String username = args[0];
        String password = args[1];
        String id = args[2];
        String uri = null;
        if (args.length >= 4) {
            uri = args[3];
        }
        XBase_PortType xbase = null;
        if (uri == null) {
            xbase = XBase.getService();
        }
        else {
            xbase = XBase.getService(uri);
        }
        Token token = xbase.getToken(username, password, null, null);
        String xml = xbase.getEntityXML(token, id, null);
        System.out.println(xml);
    }
}
