/*
 * Runs one send, fetch, move and remove round trip against an Exchange Web Services client and
 * then a Microsoft Graph client, through the shared Odf2EmailClient interface. main builds both
 * clients from the same retry policy and hands each one to run. run sends a message with one
 * attachment to the mailbox's own address. It then reads that message unread from Inbox, which
 * also marks it read, and moves it to Inbox/Archive. Last, it reads it back from the archive and
 * removes it.
 */
import com.dorsadex.odf.mail.EmailFolder;
import com.dorsadex.odf.mail.FetchOptions;
import com.dorsadex.odf.mail.Odf2EmailClient;
import com.dorsadex.odf.mail.OdfEmailAddress;
import com.dorsadex.odf.mail.OdfEmailAttachment;
import com.dorsadex.odf.mail.OdfEmailMessage;
import com.dorsadex.odf.mail.ews.EwsEmailClient;
import com.dorsadex.odf.mail.ews.EwsEmailClientConfiguration;
import com.dorsadex.odf.mail.graph.GraphEmailClient;
import com.dorsadex.odf.mail.graph.GraphEmailClientConfiguration;
import com.dorsadex.odf.mail.util.RetryStrategy;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;

/**
 * With each client: sends a message with an attachment to the mailbox's own address, fetches it unread
 * from Inbox (marking it read), moves it to Inbox/Archive, fetches it there and removes it.
 * Arguments: EWS URL, Graph service root, mailbox address; by default the stand-ins'.
 */
public class MailExample {

    public static void main(String[] args) {
        String ewsUrl = args.length > 0 ? args[0] : "http://localhost:8080/EWS/Exchange.asmx";
        String graphRoot = args.length > 1 ? args[1] : "http://localhost:8081/v1.0";
        String mailbox = args.length > 2 ? args[2] : "user@example.com";
        // Every client call gets three attempts in all, with one second between them, so a call
        // that keeps failing waits two seconds before its failure surfaces.
        RetryStrategy retryStrategy = new RetryStrategy(3, Duration.ofSeconds(1));

        // Uses a fixed user name and password and the Exchange 2010 SP2 schema, with the EWS
        // endpoint from the first argument.
        run("EWS", mailbox, new EwsEmailClient(new EwsEmailClientConfiguration(
                ewsUrl, "user", "password", ExchangeVersion.Exchange2010_SP2, retryStrategy)));
        // Uses the Graph default scope, placeholder client credentials and tenant, the mailbox
        // address and the service root from the second argument.
        run("Graph", mailbox, new GraphEmailClient(new GraphEmailClientConfiguration(
                "https://graph.microsoft.com/.default", "client-id", "client-secret", "tenant-id", mailbox, retryStrategy, false, graphRoot)));
    }

    /**
     * The subject carries the client's name, so the two runs find only their own message by
     * subject even in the same mailbox.
     */
    private static void run(String name, String mailbox, Odf2EmailClient client) {
        String subject = "Example sent through " + name;
        EmailFolder inbox = EmailFolder.of("Inbox");
        EmailFolder archive = EmailFolder.of("Inbox", "Archive");

        client.sendMessage(OdfEmailMessage.builder()
                .subject(subject)
                .text("Hello from the " + name + " client.")
                .to(Collections.singletonList(OdfEmailAddress.of(mailbox, null)))
                .attachments(new OdfEmailAttachment("notes.txt", "Some notes.".getBytes(StandardCharsets.UTF_8), "text/plain", false, null, null))
                .build());
        System.out.println(name + ": sent '" + subject + "' to " + mailbox);

        // Collecting consumes the whole stream, so with markAsRead every fetched message is marked
        // read before any of them is moved.
        List<OdfEmailMessage> unread = client.fetchUnreadMessagesBySubject(inbox, subject, FetchOptions.builder().markAsRead(true).build())
                .collect(Collectors.toList());
        for (OdfEmailMessage message : unread) {
            print(name + ": fetched from " + inbox, message);
            client.moveMessage(message, archive);
            System.out.println(name + ": moved it to " + archive);
        }

        // Removes each message as the stream yields it; with no batch size, every message with the
        // subject in the archive is removed.
        client.fetchMessagesBySubject(archive, subject, FetchOptions.builder().build()).forEach(message -> {
            print(name + ": fetched from " + archive, message);
            client.removeMessage(message);
            System.out.println(name + ": removed it");
        });
    }

    /**
     * Prints the subject, or "" when there is none, the sender's address, or "?" when there is no
     * sender, and each attachment with its size in bytes.
     */
    private static void print(String what, OdfEmailMessage message) {
        System.out.println(what + ": '" + message.getSubject().orElse("") + "' from "
                + message.getFrom().map(OdfEmailAddress::getAddress).orElse("?") + ", attachments "
                + message.getAttachments().stream().map(a -> a.getFileName() + " (" + a.getContent().length + " bytes)")
                        .collect(Collectors.joining(", ")));
    }
}
