/*
 * Stand-in, for the example only: serves the EWS and the Graph stand-in over one in-memory MailStore, on
 * http://localhost:8080/EWS/Exchange.asmx and http://localhost:8081/v1.0, until the process is stopped.
 */
package standin;

public class StandIns {

    public static void main(String[] args) throws Exception {
        String owner = args.length > 0 ? args[0] : "user@example.com";
        MailStore store = new MailStore();
        EwsServer ews = new EwsServer(store, owner, 8080);
        GraphServer graph = new GraphServer(store, 8081);
        System.out.println("EWS stand-in for " + owner + " at " + ews.url());
        System.out.println("Graph stand-in at " + graph.serviceRoot());
    }
}
