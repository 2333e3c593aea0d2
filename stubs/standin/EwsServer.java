/*
 * Stand-in for an Exchange server, for tests and the example only: Exchange Web Services (SOAP over HTTP)
 * on localhost, at /EWS/Exchange.asmx, for one mailbox of the shared in-memory MailStore. It answers the
 * operations that EwsEmailClient sends (FindFolder, CreateFolder, FindItem, GetItem, UpdateItem, DeleteItem,
 * MoveItem, CreateItem, CreateAttachment, GetAttachment, SendItem), and an unknown id gets an EWS error
 * response. No sign-in is asked for.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import standin.MailStore.Address;
import standin.MailStore.Attachment;
import standin.MailStore.Folder;
import standin.MailStore.Mailbox;
import standin.MailStore.Message;

public class EwsServer {

    private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String MESSAGES = "http://schemas.microsoft.com/exchange/services/2006/messages";
    private static final String TYPES = "http://schemas.microsoft.com/exchange/services/2006/types";

    private final MailStore store;
    private final Mailbox mailbox;
    private final HttpServer server;

    /**
     * Serves the mailbox of owner on localhost:port (0 takes a free port) until stop.
     */
    public EwsServer(MailStore store, String owner, int port) throws IOException {
        this.store = store;
        this.mailbox = store.mailbox(owner);
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/EWS/Exchange.asmx", this::handle);
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/EWS/Exchange.asmx";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * A failure of one item, answered as its response message with ResponseClass Error.
     */
    private static class EwsError extends RuntimeException {
        final String code;

        EwsError(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String response;
        int status = 200;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element body = child(factory.newDocumentBuilder().parse(exchange.getRequestBody()).getDocumentElement(), "Body");
            Element request = children(body).get(0);
            String operation = request.getLocalName();
            List<String> messages;
            synchronized (store) {
                messages = answer(operation, request);
            }
            response = "<m:" + operation + "Response><m:ResponseMessages>" + String.join("", messages)
                    + "</m:ResponseMessages></m:" + operation + "Response>";
        } catch (Exception e) {
            status = 500;
            response = "<s:Fault><faultcode>s:Client</faultcode><faultstring>" + MailStore.escape(String.valueOf(e))
                    + "</faultstring></s:Fault>";
        }
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"" + SOAP + "\" xmlns:m=\"" + MESSAGES
                + "\" xmlns:t=\"" + TYPES + "\"><s:Header></s:Header><s:Body>" + response + "</s:Body></s:Envelope>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private List<String> answer(String operation, Element request) {
        switch (operation) {
            case "FindFolder":
                // Always lists direct children of the parent and ignores the request's Traversal,
                // unlike Exchange, which searches all descendants for a Deep traversal.
                return each(operation, children(child(request, "ParentFolderIds")), this::findFolder, request);
            case "CreateFolder":
                Folder parent = folder(children(child(request, "ParentFolderId")).get(0));
                return each(operation, children(child(request, "Folders")), (folder, r) -> "<m:Folders><t:Folder>"
                        + folderId(mailbox.createFolder(parent.id, text(folder, "DisplayName"))) + "</t:Folder></m:Folders>", request);
            case "FindItem":
                return each(operation, children(child(request, "ParentFolderIds")), this::findItem, request);
            case "GetItem":
                return each(operation, children(child(request, "ItemIds")), this::getItem, request);
            case "UpdateItem":
                return each(operation, children(child(request, "ItemChanges")), this::updateItem, request);
            case "DeleteItem":
                // Removes the item whatever the DeleteType. Exchange honours that attribute, for
                // example moving the item to Deleted Items for MoveToDeletedItems.
                return each(operation, children(child(request, "ItemIds")), (id, r) -> {
                    mailbox.remove(message(id).id);
                    return "";
                }, request);
            case "MoveItem":
                Folder destination = folder(children(child(request, "ToFolderId")).get(0));
                // The moved message keeps its id. In Exchange a move gives the item a new ItemId,
                // which MoveItem returns.
                return each(operation, children(child(request, "ItemIds")), (id, r) -> {
                    Message message = message(id);
                    message.folderId = destination.id;
                    return "<m:Items><t:Message>" + itemId(message) + "</t:Message></m:Items>";
                }, request);
            case "CreateItem":
                return each(operation, children(child(request, "Items")), this::createItem, request);
            case "CreateAttachment":
                Message parentItem = message(child(request, "ParentItemId"));
                return each(operation, children(child(request, "Attachments")), (attachment, r) -> {
                    Attachment created = mailbox.newAttachment();
                    created.name = text(attachment, "Name");
                    created.contentType = text(attachment, "ContentType");
                    created.contentId = text(attachment, "ContentId");
                    created.inline = "true".equals(text(attachment, "IsInline"));
                    created.content = Base64.getMimeDecoder().decode(text(attachment, "Content"));
                    parentItem.attachments.add(created);
                    return "<m:Attachments><t:FileAttachment><t:AttachmentId Id=\"" + created.id + "\" RootItemId=\""
                            + parentItem.id + "\" RootItemChangeKey=\"ck\"/></t:FileAttachment></m:Attachments>";
                }, request);
            case "GetAttachment":
                return each(operation, children(child(request, "AttachmentIds")), (id, r) -> "<m:Attachments>"
                        + attachmentXml(attachment(id.getAttribute("Id")), true) + "</m:Attachments>", request);
            case "SendItem":
                return each(operation, children(child(request, "ItemIds")), (id, r) -> {
                    store.send(mailbox, message(id));
                    return "";
                }, request);
            default:
                throw new IllegalArgumentException("The stand-in does not serve " + operation);
        }
    }

    /**
     * One response message for each element, Success with what answer gives, or Error.
     */
    private List<String> each(String operation, List<Element> elements, Answer answer, Element request) {
        List<String> messages = new ArrayList<>();
        for (Element element : elements) {
            try {
                messages.add("<m:" + operation + "ResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode>"
                        + answer.apply(element, request) + "</m:" + operation + "ResponseMessage>");
            } catch (EwsError e) {
                messages.add("<m:" + operation + "ResponseMessage ResponseClass=\"Error\"><m:MessageText>" + MailStore.escape(e.getMessage())
                        + "</m:MessageText><m:ResponseCode>" + e.code + "</m:ResponseCode><m:DescriptiveLinkKey>0</m:DescriptiveLinkKey></m:"
                        + operation + "ResponseMessage>");
            }
        }
        return messages;
    }

    private interface Answer {
        String apply(Element element, Element request);
    }

    private String findFolder(Element parentId, Element request) {
        Folder parent = folder(parentId);
        Predicate<Object> restriction = restriction(child(request, "Restriction"), folder -> ((Folder) folder).name, folder -> null);
        List<String> found = mailbox.children(parent.id).filter(restriction).map(folder -> "<t:Folder>" + folderId(folder) + "<t:DisplayName>"
                + MailStore.escape(folder.name) + "</t:DisplayName></t:Folder>").collect(Collectors.toList());
        return "<m:RootFolder TotalItemsInView=\"" + found.size() + "\" IncludesLastItemInRange=\"true\"><t:Folders>"
                + String.join("", found) + "</t:Folders></m:RootFolder>";
    }

    /**
     * Returns items in store order with a fixed set of properties, ignoring any SortOrder and the
     * ItemShape, which Exchange applies.
     */
    private String findItem(Element parentId, Element request) {
        Element view = child(request, "IndexedPageItemView");
        int offset = Integer.parseInt(view.getAttribute("Offset").isEmpty() ? "0" : view.getAttribute("Offset"));
        int max = Integer.parseInt(view.getAttribute("MaxEntriesReturned"));
        Predicate<Object> restriction = restriction(child(request, "Restriction"), message -> ((Message) message).subject,
                message -> String.valueOf(((Message) message).read));
        List<Message> matching = mailbox.messagesIn(folder(parentId).id).stream().filter(restriction).collect(Collectors.toList());
        List<Message> page = matching.stream().skip(offset).limit(max).collect(Collectors.toList());
        return "<m:RootFolder TotalItemsInView=\"" + matching.size() + "\" IncludesLastItemInRange=\""
                + (offset + page.size() >= matching.size()) + "\"><t:Items>"
                + page.stream().map(message -> "<t:Message>" + itemId(message) + element("Subject", message.subject)
                + element("DateTimeReceived", date(message.received)) + element("IsRead", String.valueOf(message.read)) + "</t:Message>")
                .collect(Collectors.joining()) + "</t:Items></m:RootFolder>";
    }

    /**
     * The restriction's IsEqualTo tests, joined by And, on DisplayName or Subject (name) and IsRead
     * (read). No restriction matches all.
     */
    private Predicate<Object> restriction(Element restriction, Function<Object, String> name, Function<Object, String> read) {
        if (restriction == null) {
            return any -> true;
        }
        Element test = "Restriction".equals(restriction.getLocalName()) ? children(restriction).get(0) : restriction;
        switch (test.getLocalName()) {
            case "And":
                return children(test).stream().map(e -> restriction(e, name, read)).reduce(Predicate::and).orElse(any -> true);
            case "IsEqualTo":
                String field = child(test, "FieldURI").getAttribute("FieldURI");
                String value = child(child(test, "FieldURIOrConstant"), "Constant").getAttribute("Value");
                Function<Object, String> reader = field.endsWith("IsRead") ? read : name;
                return object -> value.equalsIgnoreCase(String.valueOf(reader.apply(object)));
            default:
                throw new IllegalArgumentException("The stand-in does not serve the restriction " + test.getLocalName());
        }
    }

    /**
     * Always returns the same full property set whatever the BaseShape; only BodyType and a
     * MimeContent property change the answer. Exchange returns just the shape that was asked for.
     */
    private String getItem(Element id, Element request) {
        Message message = message(id);
        Element shape = child(request, "ItemShape");
        String bodyType = text(shape, "BodyType");
        boolean html = bodyType == null || "Best".equals(bodyType) ? message.html : "HTML".equals(bodyType);
        Element additional = child(shape, "AdditionalProperties");
        boolean mime = additional != null && children(additional).stream().anyMatch(e -> "item:MimeContent".equals(e.getAttribute("FieldURI")));
        return "<m:Items><t:Message>"
                + (mime ? "<t:MimeContent CharacterSet=\"UTF-8\">" + Base64.getEncoder().encodeToString(message.mime()) + "</t:MimeContent>" : "")
                + itemId(message) + "<t:ParentFolderId Id=\"" + message.folderId + "\" ChangeKey=\"ck\"/>"
                + "<t:ItemClass>IPM.Note</t:ItemClass>" + element("Subject", message.subject)
                + "<t:Body BodyType=\"" + (html ? "HTML" : "Text") + "\">" + MailStore.escape(html ? message.htmlBody() : message.textBody()) + "</t:Body>"
                + "<t:Attachments>" + message.attachments.stream().map(a -> attachmentXml(a, false)).collect(Collectors.joining()) + "</t:Attachments>"
                + element("DateTimeReceived", date(message.received)) + element("Importance", message.importance)
                + element("DateTimeSent", date(message.sent)) + element("DateTimeCreated", date(message.created))
                + element("HasAttachments", String.valueOf(!message.attachments.isEmpty()))
                + "<t:ToRecipients>" + mailboxes(message.to) + "</t:ToRecipients><t:CcRecipients>" + mailboxes(message.cc)
                + "</t:CcRecipients><t:BccRecipients>" + mailboxes(message.bcc) + "</t:BccRecipients>"
                + (message.from == null ? "" : "<t:From>" + mailboxes(Collections.singletonList(message.from)) + "</t:From>")
                + element("InternetMessageId", message.internetMessageId) + element("IsRead", String.valueOf(message.read))
                + "<t:ReplyTo>" + mailboxes(message.replyTo) + "</t:ReplyTo></t:Message></m:Items>";
    }

    /**
     * Updates only message:IsRead and ignores ConflictResolution. Exchange can update many other
     * fields and checks change keys for conflicts.
     */
    private String updateItem(Element change, Element request) {
        Message message = message(child(change, "ItemId"));
        for (Element update : children(child(change, "Updates"))) {
            String field = child(update, "FieldURI").getAttribute("FieldURI");
            if (!"message:IsRead".equals(field)) {
                throw new EwsError("ErrorInvalidPropertySet", "The stand-in does not update " + field);
            }
            message.read = "SetItemField".equals(update.getLocalName()) && "true".equals(text(update, "IsRead"));
        }
        return "<m:Items><t:Message>" + itemId(message) + "</t:Message></m:Items><m:ConflictResults><t:Count>0</t:Count></m:ConflictResults>";
    }

    /**
     * Stores any Importance text as it is, while Exchange's schema allows only Low, Normal or
     * High.
     */
    private String createItem(Element item, Element request) {
        Message message = mailbox.newDraft();
        message.subject = text(item, "Subject");
        Element body = child(item, "Body");
        if (body != null) {
            message.body = body.getTextContent();
            message.html = "HTML".equalsIgnoreCase(body.getAttribute("BodyType"));
        }
        if (text(item, "Importance") != null) {
            message.importance = text(item, "Importance");
        }
        message.to = addresses(child(item, "ToRecipients"));
        message.cc = addresses(child(item, "CcRecipients"));
        message.bcc = addresses(child(item, "BccRecipients"));
        message.replyTo = addresses(child(item, "ReplyTo"));
        List<Address> from = addresses(child(item, "From"));
        message.from = from.isEmpty() ? null : from.get(0);
        if ("SaveOnly".equals(request.getAttribute("MessageDisposition"))) {
            Element savedIn = child(request, "SavedItemFolderId");
            if (savedIn != null) {
                message.folderId = folder(children(savedIn).get(0)).id;
            }
            return "<m:Items><t:Message>" + itemId(message) + "</t:Message></m:Items>";
        }
        store.send(mailbox, message);
        return "<m:Items></m:Items>";
    }

    private String attachmentXml(Attachment attachment, boolean withContent) {
        return "<t:FileAttachment><t:AttachmentId Id=\"" + attachment.id + "\"/>" + element("Name", attachment.name)
                + element("ContentType", attachment.contentType) + element("ContentId", attachment.contentId)
                + element("Size", String.valueOf(attachment.content.length)) + element("IsInline", String.valueOf(attachment.inline))
                + (withContent ? element("Content", Base64.getEncoder().encodeToString(attachment.content)) : "") + "</t:FileAttachment>";
    }

    private Folder folder(Element id) {
        Folder folder = "DistinguishedFolderId".equals(id.getLocalName()) ? distinguished(id.getAttribute("Id")) : mailbox.folder(id.getAttribute("Id"));
        if (folder == null) {
            throw new EwsError("ErrorFolderNotFound", "The specified folder could not be found in the store.");
        }
        return folder;
    }

    private Folder distinguished(String name) {
        switch (name) {
            case "msgfolderroot":
                return mailbox.root;
            case "inbox":
                return mailbox.folderNamed(MailStore.INBOX);
            case "drafts":
                return mailbox.folderNamed(MailStore.DRAFTS);
            case "sentitems":
                return mailbox.folderNamed(MailStore.SENT_ITEMS);
            case "deleteditems":
                return mailbox.folderNamed(MailStore.DELETED_ITEMS);
            default:
                return null;
        }
    }

    private Message message(Element id) {
        Message message = mailbox.message(id.getAttribute("Id"));
        if (message == null) {
            throw new EwsError("ErrorItemNotFound", "The specified object was not found in the store.");
        }
        return message;
    }

    private Attachment attachment(String id) {
        return mailbox.messages.values().stream().flatMap(m -> m.attachments.stream()).filter(a -> a.id.equals(id)).findFirst()
                .orElseThrow(() -> new EwsError("ErrorInvalidAttachmentId", "The attachment could not be found."));
    }

    private static List<Address> addresses(Element list) {
        List<Address> addresses = new ArrayList<>();
        if (list != null) {
            children(list).forEach(mailbox -> addresses.add(new Address(text(mailbox, "Name"), text(mailbox, "EmailAddress"))));
        }
        return addresses;
    }

    private static String mailboxes(List<Address> addresses) {
        return addresses.stream().map(address -> "<t:Mailbox>" + element("Name", address.name) + element("EmailAddress", address.address)
                + "<t:RoutingType>SMTP</t:RoutingType><t:MailboxType>Mailbox</t:MailboxType></t:Mailbox>").collect(Collectors.joining());
    }

    private static String itemId(Message message) {
        // The change key is always "ck". Exchange issues a new change key whenever the item
        // changes.
        return "<t:ItemId Id=\"" + message.id + "\" ChangeKey=\"ck\"/>";
    }

    private static String folderId(Folder folder) {
        return "<t:FolderId Id=\"" + folder.id + "\" ChangeKey=\"ck\"/>";
    }

    private static String date(Instant instant) {
        return instant == null ? null : instant.truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private static String element(String name, String value) {
        return value == null ? "" : "<t:" + name + ">" + MailStore.escape(value) + "</t:" + name + ">";
    }

    private static List<Element> children(Element parent) {
        List<Element> children = new ArrayList<>();
        for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                children.add((Element) node);
            }
        }
        return children;
    }

    private static Element child(Element parent, String localName) {
        return children(parent).stream().filter(e -> localName.equals(e.getLocalName())).findFirst().orElse(null);
    }

    /**
     * The text of the first element of that name at any depth, or null.
     */
    private static String text(Element parent, String localName) {
        Node node = parent == null ? null : parent.getElementsByTagNameNS("*", localName).item(0);
        return node == null ? null : node.getTextContent();
    }
}
