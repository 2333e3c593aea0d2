/*
 * Stand-in, for tests and the example only: the mailbox model that the EWS and Graph stand-in servers
 * share, in memory. Mailboxes of folders (Inbox, Drafts, Sent Items and Deleted Items to start) hold
 * messages with their attachments. Sending keeps a copy in the sender's Sent Items and delivers an
 * unread copy to the Inbox of each recipient's mailbox. The MIME of a message is written from its fields.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * One store-wide counter numbers every folder, message and attachment id, so ids never repeat
 * across mailboxes. Mailboxes are keyed by lower-cased address. Send and mailbox lock the store,
 * while the Mailbox methods take no lock of their own. Messages name their folder by id and
 * folders name their parent, so folder contents and folder trees are found by scanning.
 */
public class MailStore {

    public static final String INBOX = "Inbox";
    public static final String DRAFTS = "Drafts";
    public static final String SENT_ITEMS = "Sent Items";
    public static final String DELETED_ITEMS = "Deleted Items";

    private final AtomicLong ids = new AtomicLong();
    private final Map<String, Mailbox> mailboxes = new LinkedHashMap<>();

    String newId(String prefix) {
        return prefix + ids.incrementAndGet();
    }

    /**
     * The mailbox of an address, made with its first folders when it is first asked for.
     */
    public synchronized Mailbox mailbox(String address) {
        return mailboxes.computeIfAbsent(address.toLowerCase(), key -> new Mailbox(address));
    }

    /**
     * Sends a message of the sender's: stamps it, moves it to Sent Items and delivers an unread copy
     * to the Inbox of each To, Cc and Bcc recipient.
     */
    public synchronized void send(Mailbox sender, Message message) {
        Instant now = Instant.now().truncatedTo(ChronoUnit.MILLIS);
        if (message.from == null) {
            message.from = new Address(null, sender.owner);
        }
        message.internetMessageId = "<" + newId("msg") + "." + now.toEpochMilli() + "@standin.localhost>";
        message.sent = now;
        message.received = now;
        message.read = true;
        message.folderId = sender.folderNamed(SENT_ITEMS).id;
        Stream.of(message.to, message.cc, message.bcc).flatMap(List::stream)
                .map(recipient -> recipient.address.toLowerCase()).distinct()
                .forEach(address -> {
                    // Any recipient address gets a mailbox here, including outside ones, so every
                    // recipient's copy lands in an in-memory Inbox. A real Exchange server does
                    // not create a mailbox for an address it does not host.
                    Mailbox mailbox = mailbox(address);
                    Message copy = message.copy(newId("m"), mailbox.folderNamed(INBOX).id);
                    copy.read = false;
                    mailbox.messages.put(copy.id, copy);
                });
    }

    public class Mailbox {
        public final String owner;
        public final Folder root;
        final Map<String, Folder> folders = new LinkedHashMap<>();
        final Map<String, Message> messages = new LinkedHashMap<>();

        Mailbox(String owner) {
            this.owner = owner;
            this.root = new Folder(newId("f"), "Root", null);
            folders.put(root.id, root);
            Stream.of(INBOX, DRAFTS, SENT_ITEMS, DELETED_ITEMS).forEach(name -> createFolder(root.id, name));
        }

        public Folder createFolder(String parentId, String name) {
            Folder folder = new Folder(newId("f"), name, parentId);
            folders.put(folder.id, folder);
            return folder;
        }

        public Folder folder(String id) {
            return folders.get(id);
        }

        /**
         * A top-level folder (a child of Root) by its name.
         */
        public Folder folderNamed(String name) {
            return children(root.id).filter(f -> f.name.equals(name)).findFirst().orElse(null);
        }

        public Stream<Folder> children(String parentId) {
            return folders.values().stream().filter(f -> parentId.equals(f.parentId));
        }

        /**
         * The folders at any depth below the given one.
         */
        public Stream<Folder> descendants(String parentId) {
            return children(parentId).flatMap(child -> Stream.concat(Stream.of(child), descendants(child.id)));
        }

        public Message message(String id) {
            return messages.get(id);
        }

        public void remove(String id) {
            messages.remove(id);
        }

        /**
         * The messages of a folder, oldest received first.
         */
        public List<Message> messagesIn(String folderId) {
            return messages.values().stream().filter(m -> folderId.equals(m.folderId))
                    .sorted((a, b) -> a.received.equals(b.received) ? Long.compare(a.seq, b.seq) : a.received.compareTo(b.received))
                    .collect(Collectors.toList());
        }

        /**
         * A new message saved in Drafts.
         */
        public Message newDraft() {
            Message message = new Message(newId("m"), ids.get());
            message.folderId = folderNamed(DRAFTS).id;
            message.created = message.received = Instant.now().truncatedTo(ChronoUnit.MILLIS);
            message.read = true;
            messages.put(message.id, message);
            return message;
        }

        public Attachment newAttachment() {
            return new Attachment(newId("a"));
        }
    }

    public static class Folder {
        public final String id;
        public final String name;
        public final String parentId;

        Folder(String id, String name, String parentId) {
            this.id = id;
            this.name = name;
            this.parentId = parentId;
        }
    }

    public static class Address {
        public final String name;
        public final String address;

        public Address(String name, String address) {
            this.name = name;
            this.address = address;
        }

        @Override
        public String toString() {
            return name == null || name.isEmpty() ? address : "\"" + name + "\" <" + address + ">";
        }
    }

    public static class Attachment {
        public final String id;
        public String name;
        public String contentType;
        public String contentId;
        public boolean inline;
        public byte[] content = new byte[0];

        Attachment(String id) {
            this.id = id;
        }
    }

    public static class Message {
        public final String id;
        final long seq;
        public String folderId;
        public String internetMessageId;
        public String subject;
        public Address from;
        public List<Address> to = new ArrayList<>();
        public List<Address> cc = new ArrayList<>();
        public List<Address> bcc = new ArrayList<>();
        public List<Address> replyTo = new ArrayList<>();
        public String importance = "Normal";
        public Instant created;
        public Instant sent;
        public Instant received;
        public String body = "";
        public boolean html;
        public boolean read;
        public List<Attachment> attachments = new ArrayList<>();

        Message(String id, long seq) {
            this.id = id;
            this.seq = seq;
        }

        Message copy(String newId, String newFolderId) {
            Message copy = new Message(newId, seq);
            copy.folderId = newFolderId;
            copy.internetMessageId = internetMessageId;
            copy.subject = subject;
            copy.from = from;
            copy.to = to;
            copy.cc = cc;
            // Each delivered copy shares the sender's To, Cc and Bcc lists, so every recipient's
            // copy shows the whole Bcc list. In Exchange and Graph, a received copy does not show
            // the Bcc recipients.
            copy.bcc = bcc;
            copy.replyTo = replyTo;
            copy.importance = importance;
            copy.created = created;
            copy.sent = sent;
            copy.received = received;
            copy.body = body;
            copy.html = html;
            copy.read = read;
            // The attachment list and its Attachment objects are shared, not duplicated, so a
            // change made through one mailbox's copy shows in all the others. Copies in real
            // mailboxes are independent.
            copy.attachments = attachments;
            return copy;
        }

        /**
         * The body as HTML: a text body is escaped and wrapped.
         */
        public String htmlBody() {
            return html ? body : "<html><body>" + escape(body).replace("\n", "<br>") + "</body></html>";
        }

        /**
         * The body as text: an HTML body loses its markup.
         */
        public String textBody() {
            return html ? body.replaceAll("<[^>]*>", "").replace("&lt;", "<").replace("&gt;", ">")
                    .replace("&quot;", "\"").replace("&amp;", "&") : body;
        }

        /**
         * The message as MIME (an EML file), written from its fields.
         */
        public byte[] mime() {
            String boundary = "=_part_" + id;
            StringBuilder mime = new StringBuilder();
            header(mime, "From", from == null ? null : from.toString());
            header(mime, "To", join(to));
            header(mime, "Cc", join(cc));
            header(mime, "Reply-To", join(replyTo));
            header(mime, "Subject", subject == null ? null
                    : "=?UTF-8?B?" + Base64.getEncoder().encodeToString(subject.getBytes(StandardCharsets.UTF_8)) + "?=");
            header(mime, "Date", sent == null ? null : DateTimeFormatter.RFC_1123_DATE_TIME.format(sent.atOffset(ZoneOffset.UTC)));
            header(mime, "Message-ID", internetMessageId);
            header(mime, "Importance", importance);
            header(mime, "MIME-Version", "1.0");
            header(mime, "Content-Type", "multipart/mixed; boundary=\"" + boundary + "\"");
            mime.append("\r\n--").append(boundary).append("\r\n");
            header(mime, "Content-Type", (html ? "text/html" : "text/plain") + "; charset=UTF-8");
            part(mime, body.getBytes(StandardCharsets.UTF_8));
            for (Attachment attachment : attachments) {
                mime.append("--").append(boundary).append("\r\n");
                header(mime, "Content-Type", (attachment.contentType == null ? "application/octet-stream" : attachment.contentType)
                        + "; name=\"" + attachment.name + "\"");
                header(mime, "Content-Disposition", (attachment.inline ? "inline" : "attachment") + "; filename=\"" + attachment.name + "\"");
                header(mime, "Content-ID", attachment.contentId == null ? null : "<" + attachment.contentId + ">");
                part(mime, attachment.content);
            }
            mime.append("--").append(boundary).append("--\r\n");
            return mime.toString().getBytes(StandardCharsets.UTF_8);
        }

        private static void header(StringBuilder mime, String name, String value) {
            if (value != null && !value.isEmpty()) {
                mime.append(name).append(": ").append(value).append("\r\n");
            }
        }

        private static void part(StringBuilder mime, byte[] content) {
            mime.append("Content-Transfer-Encoding: base64\r\n\r\n")
                    .append(Base64.getMimeEncoder().encodeToString(content)).append("\r\n");
        }

        private static String join(List<Address> addresses) {
            return addresses.stream().map(Address::toString).collect(Collectors.joining(", "));
        }
    }

    public static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
