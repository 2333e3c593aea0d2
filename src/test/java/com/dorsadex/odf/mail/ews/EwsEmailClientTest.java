package com.dorsadex.odf.mail.ews;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dorsadex.odf.mail.EmailClientJobsTest;
import com.dorsadex.odf.mail.EmailFolder;
import com.dorsadex.odf.mail.FetchOptions;
import com.dorsadex.odf.mail.Odf2EmailClient;
import com.dorsadex.odf.mail.util.RetryStrategy;

import java.time.Duration;

import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;

import org.junit.jupiter.api.Test;

import standin.EwsServer;
import standin.MailStore;

class EwsEmailClientTest extends EmailClientJobsTest {

    private EwsServer server;

    @Override
    protected Odf2EmailClient start(MailStore store) throws Exception {
        // Port 0 takes a free port, so runs don't clash; url() reports the port that was picked.
        server = new EwsServer(store, OWNER, 0);
        // Two attempts with no delay, so retried failures cost no waiting time.
        return new EwsEmailClient(new EwsEmailClientConfiguration(server.url(), "owner", "secret",
                ExchangeVersion.Exchange2010_SP2, new RetryStrategy(2, Duration.ZERO)));
    }

    @Override
    protected void stop() {
        server.stop();
    }

    /**
     * "Urgent" is no importance name. The send must fail with the EWS exception, and nothing may
     * reach the Inbox.
     */
    @Test
    void anImportanceThatIsNoImportanceNameFailsTheSend() {
        assertThrows(EwsEmailClientException.class, () -> client.sendMessage(message("urgent").importance("Urgent").build()));
        assertEquals(0, client.fetchMessages(INBOX, PLAIN).count());
    }

    /**
     * The move creates Inbox/Archive/Reports. Inbox/Reports must still count as missing, since
     * each path step looks only at direct children. It fails without createPathIfAbsent. With it,
     * it is created empty, and from then on a plain fetch finds it.
     */
    @Test
    void aPathNamesDirectChildrenAndNoDeeperFolderOfTheSameName() {
        send("first");
        client.moveMessage(fetchOne(INBOX, "first"), EmailFolder.of("Inbox", "Archive", "Reports"));
        EmailFolder reports = EmailFolder.of("Inbox", "Reports");
        assertThrows(EwsEmailClientException.class, () -> client.fetchMessages(reports, PLAIN));
        assertEquals(0, client.fetchMessages(reports, FetchOptions.builder().createPathIfAbsent(true).build()).count());
        assertEquals(0, client.fetchMessages(reports, PLAIN).count());
    }
}
