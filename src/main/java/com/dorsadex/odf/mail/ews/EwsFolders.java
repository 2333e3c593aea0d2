/*
 * Turns a folder path into an Exchange FolderId by walking down from the message folder root and
 * looking up each name among the current folder's direct children, creating missing levels when
 * asked. Every lookup and creation runs through the retry strategy. A level fails when its name is
 * missing and creation is off, or when more than one child has that name. Nothing is cached, so
 * each call repeats the server round trips.
 */
package com.dorsadex.odf.mail.ews;

import com.dorsadex.odf.mail.EmailFolder;
import com.dorsadex.odf.mail.util.RetryStrategy;

import java.util.List;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.search.FolderTraversal;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.schema.FolderSchema;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FolderView;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;

class EwsFolders {

    private final ExchangeService service;
    private final RetryStrategy retryStrategy;

    EwsFolders(ExchangeService service, RetryStrategy retryStrategy) {
        this.service = service;
        this.retryStrategy = retryStrategy;
    }

    /**
     * Walks the path from the message folder root (where Inbox and the other top-level mail folders are), one
     * name per level. An empty path yields the message folder root itself.
     */
    public FolderId resolve(EmailFolder odfFolder, boolean createPathIfAbsent) {
        FolderId result = new FolderId(WellKnownFolderName.MsgFolderRoot);
        for (String name : odfFolder.getPath()) {
            // Each level's id becomes the parent for the next name: for the path Archive, Invoices
            // it finds Archive under the root, then Invoices under Archive; with creation on and
            // Archive missing, both levels are created.
            Folder folder = findFolder(result, name, createPathIfAbsent);
            result = folder.getId();
        }
        return result;
    }

    private Folder findFolder(FolderId parent, String folderName, boolean createPathIfAbsent) {
        FindFoldersResults findFoldersResults = findFolders(parent, folderName);
        List<Folder> folderList = findFoldersResults.getFolders();

        // No match: either create the folder under this parent or fail with the parent id in the
        // message.
        if (folderList.isEmpty()) {
            if (createPathIfAbsent) {
                return createFolder(parent, folderName);
            }
            throw new EwsEmailClientException(String.format("Unable to find folder named '%s' inside '%s'", folderName, parent));
        }
        // Several children with the same display name make the path ambiguous, so resolution stops
        // rather than picking one.
        if (folderList.size() > 1) {
            throw new EwsEmailClientException(
                    String.format("Unable to find single folder named '%s' inside '%s'; found %d folders with same name", folderName, parent, folderList.size()));
        }
        return folderList.get(0);
    }

    private FindFoldersResults findFolders(FolderId parentFolderId, String folderName) {
        // Shallow traversal matches the name among the parent's direct children only.
        // The view has no practical size cap.
        FolderView view = new FolderView(Integer.MAX_VALUE);
        // The equality filter on DisplayName below then selects among those children only.
        view.setTraversal(FolderTraversal.Shallow);

        try {
            return retryStrategy.applyTo(
                    () -> service.findFolders(parentFolderId, new SearchFilter.IsEqualTo(FolderSchema.DisplayName, folderName), view));
        } catch (Exception e) {
            throw new EwsEmailClientException(String.format("Error while trying to find folder named '%s' inside '%s'", folderName, parentFolderId), e);
        }
    }

    private Folder createFolder(FolderId parent, String folderName) {
        try {
            return retryStrategy.applyTo(() -> {
                // After save the folder object holds the server-assigned id, which resolve reads
                // for the next level.
                Folder newFolder = new Folder(service);
                newFolder.setDisplayName(folderName);
                newFolder.save(parent);
                return newFolder;
            });
        } catch (Exception e) {
            throw new EwsEmailClientException(String.format("Error while trying to create folder named '%s' inside '%s'", folderName, parent), e);
        }
    }


}
