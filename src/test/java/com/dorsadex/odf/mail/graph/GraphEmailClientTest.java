package com.dorsadex.odf.mail.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dorsadex.odf.mail.EmailClientJobsTest;
import com.dorsadex.odf.mail.EmailFolder;
import com.dorsadex.odf.mail.FetchOptions;
import com.dorsadex.odf.mail.Odf2EmailClient;
import com.dorsadex.odf.mail.util.RetryStrategy;

import java.time.Duration;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import standin.GraphServer;
import standin.MailStore;

class GraphEmailClientTest extends EmailClientJobsTest {

    private GraphServer server;

    @Override
    protected Odf2EmailClient start(MailStore store) throws Exception {
        server = new GraphServer(store, 0);
        // Uses the OWNER mailbox, a placeholder scope, client id and tenant, and two attempts with
        // no delay.
        return new GraphEmailClient(new GraphEmailClientConfiguration("https://graph.microsoft.com/.default", "client-id", "secret",
                "tenant-id", OWNER, new RetryStrategy(2, Duration.ZERO), false, server.serviceRoot()));
    }

    @Override
    protected void stop() {
        server.stop();
    }

    /**
     * Three steps. First, a plain fetch of the missing Inbox/Reports is empty and creates nothing
     * under Inbox. Next, with create set, Inbox/Reports/2026 creates Reports directly under Inbox
     * and 2026 below it. Last, for Projects/Reports the missing top folder is not created, so the
     * fetch is empty and no Projects folder appears under the mailbox root.
     */
    @Test
    void aMissingPathIsEmptyUnlessItsChildFoldersAreCreated() {
        FetchOptions create = FetchOptions.builder().createPathIfAbsent(true).build();
        assertEquals(0, client.fetchMessages(EmailFolder.of("Inbox", "Reports"), PLAIN).count());
        assertEquals(0, store.mailbox(OWNER).children(inboxId()).count());

        assertEquals(0, client.fetchMessages(EmailFolder.of("Inbox", "Reports", "2026"), create).count());
        assertEquals("Reports", store.mailbox(OWNER).children(inboxId()).map(folder -> folder.name).collect(Collectors.joining()));
        assertEquals(1, store.mailbox(OWNER).descendants(inboxId()).filter(folder -> folder.name.equals("2026")).count());

        assertEquals(0, client.fetchMessages(EmailFolder.of("Projects", "Reports"), create).count());
        assertEquals(0, store.mailbox(OWNER).children(store.mailbox(OWNER).root.id).filter(folder -> folder.name.equals("Projects")).count());
    }

    /**
     * A move does not create a missing top folder either; the move fails with the Graph exception.
     */
    @Test
    void aMoveToAPathWhoseTopFolderIsMissingFails() {
        send("first");
        assertThrows(GraphEmailClientException.class, () -> client.moveMessage(fetchOne(INBOX, "first"), EmailFolder.of("Projects", "Reports")));
    }
}
