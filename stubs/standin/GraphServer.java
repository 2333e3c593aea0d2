/*
 * Stand-in for Microsoft Graph, for tests and the example only: the v1.0 mail calls that GraphEmailClient
 * makes, JSON in and out, at http://localhost:PORT/v1.0, over the shared in-memory MailStore, one mailbox
 * per user id (its address). Mail folders and child folders by $filter, messages with $filter and $top,
 * PATCH, DELETE, move, sendMail, drafts, attachments, send and $value; an unknown id gets 404 with a Graph
 * error body. No sign-in is asked for.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import standin.MailStore.Address;
import standin.MailStore.Attachment;
import standin.MailStore.Folder;
import standin.MailStore.Mailbox;
import standin.MailStore.Message;

public class GraphServer {

    private static final Pattern CONDITION = Pattern.compile("\\s*(\\w+)\\s+(eq|ne)\\s+('(?:[^']|'')*'|true|false)\\s*(and\\b|$)");

    private final MailStore store;
    private final HttpServer server;

    /**
     * Serves the store's mailboxes on localhost:port (0 takes a free port) until stop.
     */
    public GraphServer(MailStore store, int port) throws IOException {
        this.store = store;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/v1.0/", this::handle);
        server.start();
    }

    public String serviceRoot() {
        return "http://localhost:" + server.getAddress().getPort() + "/v1.0";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * A failed call, answered with its status and a Graph error body.
     */
    private static class GraphError extends RuntimeException {
        final int status;
        final String code;

        GraphError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object result;
        try {
            // Actions such as send may be named with their namespace, microsoft.graph.send.
            String[] path = Stream.of(exchange.getRequestURI().getRawPath().substring("/v1.0/".length()).split("/"))
                    .map(GraphServer::decode).map(segment -> segment.replaceFirst("^microsoft\\.graph\\.", "")).toArray(String[]::new);
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            JsonObject request = body.size() == 0 ? new JsonObject()
                    : JsonParser.parseString(new String(body.toByteArray(), StandardCharsets.UTF_8)).getAsJsonObject();
            if (path.length < 3 || !"users".equals(path[0])) {
                throw new GraphError(400, "BadRequest", "The stand-in serves /users/{id}/... only");
            }
            synchronized (store) {
                result = answer(exchange.getRequestMethod(), store.mailbox(path[1]), Arrays.copyOfRange(path, 2, path.length), query, request);
            }
            if (result == null) {
                status = "DELETE".equals(exchange.getRequestMethod()) ? 204 : 202;
            } else if ("POST".equals(exchange.getRequestMethod()) && !"move".equals(path[path.length - 1])) {
                status = 201;
            }
        } catch (RuntimeException e) {
            GraphError error = e instanceof GraphError ? (GraphError) e : new GraphError(500, "InternalServerError", String.valueOf(e));
            status = error.status;
            JsonObject errorJson = new JsonObject();
            errorJson.addProperty("code", error.code);
            errorJson.addProperty("message", error.getMessage());
            JsonObject errorBody = new JsonObject();
            errorBody.add("error", errorJson);
            result = errorBody;
        }
        byte[] bytes = result instanceof byte[] ? (byte[]) result : result == null ? new byte[0] : result.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", result instanceof byte[] ? "message/rfc822" : "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * What a call under /users/{id}/ gives: JSON, MIME bytes, or null for no content.
     */
    private Object answer(String method, Mailbox mailbox, String[] path, Map<String, String> query, JsonObject request) {
        String call = method + " " + path[0] + (path.length > 2 ? "/{id}/" + path[2] : path.length > 1 ? "/{id}" : "");
        switch (call) {
            case "GET mailFolders":
                return page(mailbox.children(mailbox.root.id), query, this::folderJson, GraphServer::folderField);
            case "GET mailFolders/{id}/childFolders":
                return page(mailbox.children(folder(mailbox, path[1]).id), query, this::folderJson, GraphServer::folderField);
            case "POST mailFolders/{id}/childFolders":
                return folderJson(mailbox.createFolder(folder(mailbox, path[1]).id, request.get("displayName").getAsString()));
            case "GET mailFolders/{id}/messages":
                return page(mailbox.messagesIn(folder(mailbox, path[1]).id).stream(), query, this::messageJson, GraphServer::messageField);
            case "PATCH messages/{id}":
                Message patched = message(mailbox, path[1]);
                // Of the body, only isRead is applied and every other property is ignored. Graph's
                // PATCH on a message also updates properties such as subject, body, categories and
                // flag.
                if (request.has("isRead")) {
                    patched.read = request.get("isRead").getAsBoolean();
                }
                return messageJson(patched);
            case "DELETE messages/{id}":
                mailbox.remove(message(mailbox, path[1]).id);
                return null;
            case "POST messages/{id}/move":
                Message moved = message(mailbox, path[1]);
                // The moved message keeps its id and simply takes the destination folder's id. In
                // Graph, a move gives the message a new id unless immutable ids were asked for.
                moved.folderId = folder(mailbox, request.get("destinationId").getAsString()).id;
                return messageJson(moved);
            case "POST sendMail":
                store.send(mailbox, draft(mailbox, request.getAsJsonObject("message")));
                return null;
            case "POST messages":
                return messageJson(draft(mailbox, request));
            case "GET messages/{id}/attachments":
                JsonArray attachments = new JsonArray();
                message(mailbox, path[1]).attachments.forEach(attachment -> attachments.add(attachmentJson(attachment)));
                return value(attachments);
            case "POST messages/{id}/attachments":
                Attachment attachment = mailbox.newAttachment();
                attachment.name = string(request, "name");
                attachment.contentType = string(request, "contentType");
                attachment.contentId = string(request, "contentId");
                attachment.inline = request.has("isInline") && request.get("isInline").getAsBoolean();
                attachment.content = Base64.getDecoder().decode(string(request, "contentBytes"));
                message(mailbox, path[1]).attachments.add(attachment);
                return attachmentJson(attachment);
            case "POST messages/{id}/send":
                store.send(mailbox, message(mailbox, path[1]));
                return null;
            case "GET messages/{id}/$value":
                return message(mailbox, path[1]).mime();
            default:
                throw new GraphError(400, "BadRequest", "The stand-in does not serve " + method + " " + String.join("/", path));
        }
    }

    /**
     * One page of items that match the $filter, at most $top of them.
     */
    private <T> JsonObject page(Stream<T> items, Map<String, String> query, Function<T, JsonObject> toJson, FieldReader<T> field) {
        JsonArray page = new JsonArray();
        // With no $top every match comes back on one page, and no @odata.nextLink is ever added.
        // Graph instead pages its results: it returns a default page size when $top is absent, and
        // it links to the next page whenever more items match.
        items.filter(filter(query.get("$filter"), field)).limit(query.containsKey("$top") ? Long.parseLong(query.get("$top")) : Long.MAX_VALUE)
                .map(toJson).forEach(page::add);
        return value(page);
    }

    private interface FieldReader<T> {
        String read(T item, String field);
    }

    /**
     * The $filter's conditions (field eq or ne a quoted string, true or false), joined by and.
     */
    private static <T> Predicate<T> filter(String filter, FieldReader<T> field) {
        Predicate<T> result = item -> true;
        if (filter == null || filter.trim().isEmpty()) {
            return result;
        }
        // Only field eq or ne a literal, joined by and, is parsed here; any other filter gets 400
        // BadRequest. Graph also accepts or, not, startswith and other operators, and it filters
        // on many more properties than the displayName, subject and isRead read below.
        Matcher condition = CONDITION.matcher(filter);
        int at = 0;
        while (at < filter.length()) {
            if (!condition.find(at) || condition.start() != at) {
                throw new GraphError(400, "BadRequest", "Invalid filter clause: " + filter);
            }
            String name = condition.group(1);
            String literal = condition.group(3);
            String value = literal.startsWith("'") ? literal.substring(1, literal.length() - 1).replace("''", "'") : literal;
            boolean equal = "eq".equals(condition.group(2));
            result = result.and(item -> value.equalsIgnoreCase(String.valueOf(field.read(item, name))) == equal);
            at = condition.end();
        }
        return result;
    }

    private static String folderField(Folder folder, String field) {
        if (!"displayName".equals(field)) {
            throw new GraphError(400, "BadRequest", "The stand-in does not filter folders on " + field);
        }
        return folder.name;
    }

    private static String messageField(Message message, String field) {
        switch (field) {
            case "subject":
                return message.subject;
            case "isRead":
                return String.valueOf(message.read);
            default:
                throw new GraphError(400, "BadRequest", "The stand-in does not filter messages on " + field);
        }
    }

    private Message draft(Mailbox mailbox, JsonObject json) {
        Message message = mailbox.newDraft();
        message.subject = string(json, "subject");
        if (json.has("body") && json.get("body").isJsonObject()) {
            message.body = string(json.getAsJsonObject("body"), "content");
            message.html = "html".equalsIgnoreCase(string(json.getAsJsonObject("body"), "contentType"));
        }
        String importance = string(json, "importance");
        if (importance != null && !importance.isEmpty()) {
            message.importance = importance.substring(0, 1).toUpperCase() + importance.substring(1);
        }
        List<Address> from = addresses(json, "from");
        message.from = from.isEmpty() ? null : from.get(0);
        message.to = addresses(json, "toRecipients");
        message.cc = addresses(json, "ccRecipients");
        message.bcc = addresses(json, "bccRecipients");
        message.replyTo = addresses(json, "replyTo");
        return message;
    }

    private static List<Address> addresses(JsonObject json, String name) {
        List<Address> addresses = new ArrayList<>();
        JsonElement element = json.get(name);
        if (element != null && !element.isJsonNull()) {
            JsonArray recipients = element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
            if (element.isJsonObject()) {
                recipients.add(element);
            }
            recipients.forEach(recipient -> {
                JsonObject address = recipient.getAsJsonObject().getAsJsonObject("emailAddress");
                addresses.add(new Address(string(address, "name"), string(address, "address")));
            });
        }
        return addresses;
    }

    private JsonObject folderJson(Folder folder) {
        JsonObject json = new JsonObject();
        json.addProperty("id", folder.id);
        json.addProperty("displayName", folder.name);
        json.addProperty("parentFolderId", folder.parentId);
        return json;
    }

    private JsonObject messageJson(Message message) {
        JsonObject json = new JsonObject();
        json.addProperty("id", message.id);
        json.addProperty("internetMessageId", message.internetMessageId);
        json.addProperty("subject", message.subject);
        if (message.from != null) {
            json.add("from", recipient(message.from));
        }
        json.add("toRecipients", recipients(message.to));
        json.add("ccRecipients", recipients(message.cc));
        json.add("bccRecipients", recipients(message.bcc));
        json.add("replyTo", recipients(message.replyTo));
        json.addProperty("importance", message.importance.toLowerCase());
        json.addProperty("createdDateTime", date(message.created));
        json.addProperty("sentDateTime", date(message.sent));
        json.addProperty("receivedDateTime", date(message.received));
        JsonObject body = new JsonObject();
        body.addProperty("contentType", message.html ? "html" : "text");
        body.addProperty("content", message.body);
        json.add("body", body);
        json.addProperty("parentFolderId", message.folderId);
        json.addProperty("hasAttachments", !message.attachments.isEmpty());
        json.addProperty("isRead", message.read);
        return json;
    }

    private static JsonArray recipients(List<Address> addresses) {
        JsonArray recipients = new JsonArray();
        addresses.forEach(address -> recipients.add(recipient(address)));
        return recipients;
    }

    private static JsonObject recipient(Address address) {
        JsonObject emailAddress = new JsonObject();
        emailAddress.addProperty("name", address.name);
        emailAddress.addProperty("address", address.address);
        JsonObject recipient = new JsonObject();
        recipient.add("emailAddress", emailAddress);
        return recipient;
    }

    private static JsonObject attachmentJson(Attachment attachment) {
        JsonObject json = new JsonObject();
        json.addProperty("@odata.type", "#microsoft.graph.fileAttachment");
        json.addProperty("id", attachment.id);
        json.addProperty("name", attachment.name);
        json.addProperty("contentType", attachment.contentType);
        json.addProperty("contentId", attachment.contentId);
        json.addProperty("isInline", attachment.inline);
        json.addProperty("size", attachment.content.length);
        json.addProperty("contentBytes", Base64.getEncoder().encodeToString(attachment.content));
        return json;
    }

    private static JsonObject value(JsonArray items) {
        JsonObject json = new JsonObject();
        json.add("value", items);
        return json;
    }

    private static Folder folder(Mailbox mailbox, String id) {
        return found(mailbox.folder(id));
    }

    private static Message message(Mailbox mailbox, String id) {
        return found(mailbox.message(id));
    }

    private static <T> T found(T item) {
        if (item == null) {
            throw new GraphError(404, "ErrorItemNotFound", "The specified object was not found in the store.");
        }
        return item;
    }

    private static String string(JsonObject json, String name) {
        JsonElement element = json.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static String date(Instant instant) {
        return instant == null ? null : instant.toString();
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                query.put(decode(equals < 0 ? pair : pair.substring(0, equals)), equals < 0 ? "" : decode(pair.substring(equals + 1)));
            }
        }
        return query;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
