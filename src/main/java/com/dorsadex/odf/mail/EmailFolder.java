/*
 * Immutable folder path that the clients resolve from the mailbox's top folder down, one name at a
 * time.
 */
package com.dorsadex.odf.mail;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A folder path: folder names from the top of the mailbox down, e.g. EmailFolder.of("Inbox", "Archive").
 */
public class EmailFolder {

    private final List<String> path;

    private EmailFolder(List<String> path) {
        this.path = path;
    }

    public static EmailFolder of(String... path) {
        // Cloning the varargs array means later writes to the caller's array don't change the
        // path. An empty call gives an empty path, whose toString is "".
        return new EmailFolder(Collections.unmodifiableList(Arrays.asList(path.clone())));
    }

    public List<String> getPath() {
        return path;
    }

    @Override
    public String toString() {
        // For example, of("Inbox", "Archive") prints as "Inbox/Archive".
        return String.join("/", path);
    }
}
