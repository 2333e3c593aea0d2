package com.dorsadex.odf.mail;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.MailStore;

/**
 * The nine jobs and the rules that both clients share, each run by a subclass against its stand-in
 * server on messages that the client itself sent to the mailbox's own address.
 */
public abstract class EmailClientJobsTest {

    /**
     * The only mailbox: every test message goes from and to this address.
     */
    protected static final String OWNER = "owner@example.com";
    protected static final EmailFolder INBOX = EmailFolder.of("Inbox");
    /**
     * Options with no batch size, no marking as read and no folder creation.
     */
    protected static final FetchOptions PLAIN = FetchOptions.builder().build();

    /**
     * Replaced before each test, so no test sees another test's messages or folders.
     */
    protected MailStore store;
    protected Odf2EmailClient client;

    /**
     * Starts the stand-in server over the store and builds the client from its configuration.
     */
    protected abstract Odf2EmailClient start(MailStore store) throws Exception;

    protected abstract void stop();

    @BeforeEach
    void startServer() throws Exception {
        store = new MailStore();
        client = start(store);
    }

    @AfterEach
    void stopServer() {
        stop();
    }

    /**
     * Returns the builder rather than a message, so a test can add HTML or an importance before
     * build.
     */
    protected static OdfEmailMessage.EmailMessageBuilder message(String subject) {
        return OdfEmailMessage.builder().subject(subject).text("Body of " + subject).to(singletonList(OdfEmailAddress.of(OWNER, null)));
    }

    /**
     * Sends one message per subject, in order; the tests rely on this order when they expect
     * oldest-first results.
     */
    protected void send(String... subjects) {
        Stream.of(subjects).forEach(subject -> client.sendMessage(message(subject).build()));
    }

    /**
     * A message with no subject maps to null, so a missing subject shows up in the assertion
     * rather than being dropped.
     */
    protected static List<String> subjects(Stream<OdfEmailMessage> messages) {
        return messages.map(message -> message.getSubject().orElse(null)).collect(Collectors.toList());
    }

    /**
     * Fails the test unless exactly one message in the folder has this subject.
     */
    protected OdfEmailMessage fetchOne(EmailFolder folder, String subject) {
        List<OdfEmailMessage> messages = client.fetchMessagesBySubject(folder, subject, PLAIN).collect(Collectors.toList());
        assertEquals(1, messages.size());
        return messages.get(0);
    }

    /**
     * Reads the Inbox's id from the store, so it can be compared with the parent folder that the
     * client reports.
     */
    protected String inboxId() {
        return store.mailbox(OWNER).folderNamed(MailStore.INBOX).id;
    }

    /**
     * Expects messages oldest first: "first" was sent before "second".
     */
    @Test
    void fetchesTheMessagesOfAFolder() {
        send("first", "second");
        assertEquals(asList("first", "second"), subjects(client.fetchMessages(INBOX, PLAIN)));
    }

    @Test
    void fetchesTheMessagesWithASubject() {
        send("first", "second");
        OdfEmailMessage message = fetchOne(INBOX, "second");
        assertEquals("Body of second", message.getText().get());
        assertEquals(OWNER, message.getFrom().get().getAddress());
        assertEquals(OWNER, message.getTo().get(0).getAddress());
        assertEquals(inboxId(), message.getParentFolder());
        assertNotNull(message.getReceivedAt());
        assertTrue(new String(message.getEmlFile(), StandardCharsets.UTF_8).contains("Message-ID: " + message.getInternetMessageId()));
    }

    /**
     * Only "first" is marked read, so "second" is the one unread message left.
     */
    @Test
    void fetchesTheUnreadMessages() {
        send("first", "second");
        client.markMessageAsRead(fetchOne(INBOX, "first"));
        assertEquals(singletonList("second"), subjects(client.fetchUnreadMessages(INBOX, PLAIN)));
    }

    /**
     * A read message must not match even when its subject does.
     */
    @Test
    void fetchesTheUnreadMessagesWithASubject() {
        send("first", "second");
        client.markMessageAsRead(fetchOne(INBOX, "first"));
        assertEquals(singletonList("second"), subjects(client.fetchUnreadMessagesBySubject(INBOX, "second", PLAIN)));
        assertEquals(0, client.fetchUnreadMessagesBySubject(INBOX, "first", PLAIN).count());
    }

    @Test
    void removesAMessage() {
        send("first", "second");
        client.removeMessage(fetchOne(INBOX, "first"));
        assertEquals(singletonList("second"), subjects(client.fetchMessages(INBOX, PLAIN)));
    }

    /**
     * Checks everything a send carries. The HTML body refers to the inline logo by its content id.
     * Importance is compared in lower case, since each client may report it in its own case. The
     * attachments must keep their order, bytes, inline flag and content id. A copy must also land
     * in Sent Items.
     */
    @Test
    void sendsAMessageWithItsRecipientsImportanceAndAttachments() {
        byte[] report = {1, 2, 3};
        byte[] logo = {4, 5};
        client.sendMessage(OdfEmailMessage.builder().subject("report").html("<p>See <img src=\"cid:logo.png\"></p>")
                .to(singletonList(OdfEmailAddress.of(OWNER, null))).cc(singletonList(OdfEmailAddress.of("cc@example.com", null)))
                .bcc(singletonList(OdfEmailAddress.of("bcc@example.com", null))).replyTo(singletonList(OdfEmailAddress.of("reply@example.com", null)))
                .importance("High")
                .attachments(new OdfEmailAttachment("report.pdf", report, "application/pdf", false, null, null))
                .attachments(new OdfEmailAttachment("logo.png", logo, "image/png", true, "logo.png", null))
                .build());

        OdfEmailMessage received = fetchOne(INBOX, "report");
        assertEquals("<p>See <img src=\"cid:logo.png\"></p>", received.getHtml().get());
        assertEquals("high", received.getImportance().get().toLowerCase());
        assertEquals("cc@example.com", received.getCc().get(0).getAddress());
        assertEquals("reply@example.com", received.getReplyTo().get(0).getAddress());
        List<OdfEmailAttachment> attachments = received.getAttachments();
        assertEquals(asList("report.pdf", "logo.png"), attachments.stream().map(OdfEmailAttachment::getFileName).collect(Collectors.toList()));
        assertArrayEquals(report, attachments.get(0).getContent());
        assertFalse(attachments.get(0).isInline());
        assertArrayEquals(logo, attachments.get(1).getContent());
        assertTrue(attachments.get(1).isInline());
        assertEquals("logo.png", attachments.get(1).getContentId());
        assertEquals(singletonList("report"), subjects(client.fetchMessages(EmailFolder.of("Sent Items"), PLAIN)));
    }

    /**
     * Marking read through a fetched copy must change the message on the server.
     */
    @Test
    void marksAMessageRead() {
        send("first");
        client.markMessageAsRead(fetchOne(INBOX, "first"));
        assertEquals(0, client.fetchUnreadMessages(INBOX, PLAIN).count());
    }

    /**
     * Fetches again between the two marks, so the second call works on a freshly read copy.
     */
    @Test
    void marksAMessageUnread() {
        send("first");
        client.markMessageAsRead(fetchOne(INBOX, "first"));
        client.markMessageAsUnread(fetchOne(INBOX, "first"));
        assertEquals(singletonList("first"), subjects(client.fetchUnreadMessages(INBOX, PLAIN)));
    }

    /**
     * None of Archive or 2026 exists before the move, so the move itself creates both levels under
     * Inbox.
     */
    @Test
    void movesAMessageToAFolderPathItCreates() {
        send("first", "second");
        EmailFolder archive = EmailFolder.of("Inbox", "Archive", "2026");
        client.moveMessage(fetchOne(INBOX, "first"), archive);
        assertEquals(singletonList("first"), subjects(client.fetchMessages(archive, PLAIN)));
        assertEquals(singletonList("second"), subjects(client.fetchMessages(INBOX, PLAIN)));
    }

    /**
     * Three messages with a cap of two give the two oldest, "first" and "second".
     */
    @Test
    void aBatchSizeGivesTheOldestMessages() {
        send("first", "second", "third");
        assertEquals(asList("first", "second"), subjects(client.fetchMessages(INBOX, FetchOptions.builder().batchSize(2).build())));
    }

    /**
     * findFirst consumes only one element, so only "first" is marked read and "second" and "third"
     * stay unread.
     */
    @Test
    void markAsReadMarksOnlyTheMessagesThatAreConsumed() {
        send("first", "second", "third");
        client.fetchMessages(INBOX, FetchOptions.builder().markAsRead(true).build()).findFirst();
        assertEquals(asList("second", "third"), subjects(client.fetchUnreadMessages(INBOX, PLAIN)));
    }

    /**
     * A quote in the subject must not break the subject filter, and "Bob report" must not match.
     */
    @Test
    void aSubjectWithAQuoteIsFound() {
        send("Bob's report", "Bob report");
        assertEquals(singletonList("Bob's report"), subjects(client.fetchUnreadMessagesBySubject(INBOX, "Bob's report", PLAIN)));
    }

    /**
     * The message has both a text and an HTML body; the HTML one is the one read back.
     */
    @Test
    void htmlWinsOverText() {
        client.sendMessage(message("both").html("<b>bold</b>").build());
        assertEquals("<b>bold</b>", fetchOne(INBOX, "both").getHtml().get());
    }

    /**
     * A message built locally has no id, so every call that has to point at a server item must
     * fail with an EmailClientException.
     */
    @Test
    void aMessageWithNoIdFailsRemoveMarkAndMove() {
        OdfEmailMessage unsent = message("unsent").build();
        assertThrows(EmailClientException.class, () -> client.removeMessage(unsent));
        assertThrows(EmailClientException.class, () -> client.markMessageAsRead(unsent));
        assertThrows(EmailClientException.class, () -> client.markMessageAsUnread(unsent));
        assertThrows(EmailClientException.class, () -> client.moveMessage(unsent, INBOX));
    }

    /**
     * After the first remove the id no longer exists, so a second remove and a mark must both
     * fail.
     */
    @Test
    void aMessageThatIsGoneFailsRemoveAndMark() {
        send("first");
        OdfEmailMessage message = fetchOne(INBOX, "first");
        client.removeMessage(message);
        assertThrows(EmailClientException.class, () -> client.removeMessage(message));
        assertThrows(EmailClientException.class, () -> client.markMessageAsUnread(message));
    }
}
