package com.dorsadex.odf.mail.graph;

import com.microsoft.graph.models.MailFolder;
import com.dorsadex.odf.mail.EmailFolder;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Optional;

public class MailFolderResolver {

    private final GraphFolders graphFolders;

    public MailFolderResolver(GraphFolders graphFolders) {
        this.graphFolders = graphFolders;
    }

    /**
     * Resolves the Graph mail folder for the given {@link EmailFolder} instance.
     *
     * @param odfFolder          ODF folder reference
     * @param createPathIfAbsent Whether to create folders if they are not already present
     * @return Graph folder, if it was found or created
     */
    public Optional<MailFolder> resolve(EmailFolder odfFolder, boolean createPathIfAbsent) {
        // The first path element is looked up as a top-level folder and is never created. An empty
        // path fails on removeFirst.
        Deque<String> path = new ArrayDeque<>(odfFolder.getPath());

        Optional<MailFolder> child = graphFolders.getFolder(path.removeFirst());
        while (child.isPresent() && !path.isEmpty()) {
            String parentId = child.map(f -> f.id).orElse("");

            String childName = path.removeFirst();
            child = graphFolders.getChild(parentId, childName);

            // Without creation, the loop ends at the first missing segment and returns empty. A
            // null from createChild also ends it empty.
            if (!child.isPresent() && createPathIfAbsent) {
                child = Optional.ofNullable(graphFolders.createChild(parentId, childName));
            }
        }
        return child;
    }
}
