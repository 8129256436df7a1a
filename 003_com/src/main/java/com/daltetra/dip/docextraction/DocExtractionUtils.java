package com.daltetra.dip.docextraction;

import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.partitioning.FilePartitioner;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitionFactory;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dss.shadelib.org.apache.commons.codec.digest.DigestUtils;
import com.vladsch.flexmark.ast.HardLineBreak;
import com.vladsch.flexmark.ast.Heading;
import com.vladsch.flexmark.ast.SoftLineBreak;
import com.vladsch.flexmark.ext.tables.TableBlock;
import com.vladsch.flexmark.ext.tables.TableBody;
import com.vladsch.flexmark.ext.tables.TableCell;
import com.vladsch.flexmark.ext.tables.TableHead;
import com.vladsch.flexmark.ext.tables.TableRow;
import com.vladsch.flexmark.ext.tables.TablesExtension;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.ast.Node;
import com.vladsch.flexmark.util.ast.TextCollectingVisitor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public interface DocExtractionUtils {
    static String buildMessageLogForDocument(String sourceFilePath,String message){
        return String.format("[%s] - %s",sourceFilePath,message);
    }

    /**
     * Zero-pads to five digits, e.g. 7 becomes "00007", so padded numbers sort as text in page
     * order. From 100000 up the result has more digits and that ordering no longer holds.
     */
    static String padPageNumber(int pageNumber){
        return String.format("%05d",pageNumber);
    }

    // SHA-1 digest of the whole file content
    static MessageDigest computeDigestFromFile(File file) throws IOException {
        // SHA-1 over the whole file. The file is read fully into memory, so heap use grows with
        // file size. The digest is returned unfinished, and the caller completes it.
        MessageDigest messageDigest = DigestUtils.getSha1Digest();
        messageDigest.update(Files.readAllBytes(file.toPath()));
        return messageDigest;
    }

    static ManagedFolder getOutputManagedFolder(ManagedFolderDAO managedFolderDAO, TransactionService transactionService, String projectKey, String outputManagedFolderId) throws IOException {
        final AnyLoc managedFolderLoc = new AnyLoc(projectKey, outputManagedFolderId);
        // Reuses a transaction already attached to this thread. Otherwise it opens a read
        // transaction just for the lookup and closes it before returning.
        if (TransactionContext.hasAttachedTransaction()){
            return managedFolderDAO.getMandatoryUnsafe(managedFolderLoc);
        }

        try(Transaction t = transactionService.beginRead()){
            return managedFolderDAO.getMandatoryUnsafe(managedFolderLoc);
        }
    }

    /**
     * Returns "" for a non-partitioned folder. Otherwise returns the folder-relative path of
     * exactly one partition. Blank, not-partitioned and all-partitions ids are rejected.
     */
    static String resolvePrefix(ManagedFolder managedFolder, String partitionId){
        final PartitioningScheme scheme = managedFolder.getPartitioningSchema();
        if (!scheme.isPartitioned()) {
            // non partitioned managed folder
            return "";
        }

        // Only non partitioned or single-partitioned managed folders are allowed
        if (StringUtils.isBlank(partitionId)  || Partition.newNP().id().equals(partitionId) || Partition.newALL(scheme).id().equals(partitionId)) {
            throw new IllegalArgumentException("A single output managed folder partition is required to store document extraction assets");
        }
        if (!FilePartitioner.isSchemeRepresentableAsFolder(scheme)) {
            throw new IllegalArgumentException("The output managed folder partitioning scheme must be representable as folders");
        }
        final Partition partition = PartitionFactory.fromIdentifier(scheme, partitionId);
        return FilePartitioner.computePartitionRelPathAsFolder(partition, scheme);
    }

    // Build and return the root Section containing the document content
    static Content runMarkdownStructuredExtraction(String rawMarkdown, int maxSectionDepth) {
        // Depth 0 turns off markdown parsing: the whole input becomes a single Text under the
        // Document. A negative depth still parses, but every heading is kept as text.
        if (maxSectionDepth == 0) {
            final Content.Document doc = new Content.Document();
            final Content.Text textItem = new Content.Text(rawMarkdown);
            doc.addChild(textItem);
            return doc;
        }

        final Parser parser = Parser.builder()
                .extensions(List.of(TablesExtension.create()))
                .build();
        final Node document = parser.parse(rawMarkdown);

        final ArrayDeque<Content.Section> stack = new ArrayDeque<>();

        // Start with a root section to collect initial content before any heading
        final Content.Section root = new Content.Document();
        stack.push(root);

        StringBuilder textItemBuilder = new StringBuilder();
        // Only top-level nodes are walked. Nested content, such as list items, arrives through the
        // raw chars of its parent.
        for (final Node node : document.getChildren()) {
            if (node instanceof Heading heading) {
                if (heading.getLevel() > maxSectionDepth) {
                    // Only considering first {maxSectionDepth} heading levels
                    // Considering that the heading is not a section and is text instead
                    textItemBuilder.append(node.getChars()).append("\n");
                    continue;
                }

                final Content.Section currentExtractedSection = new Content.Section(heading.getLevel(), heading.getChars().toString());
                if (stack.isEmpty()) {
                    // Just to lint, but the root should never be removed from the stack
                    stack.add(currentExtractedSection);
                    continue;
                }

                // Pending text belongs to the section that is still on top. It must be flushed
                // before the pops below, or it would land in an ancestor.
                if (!textItemBuilder.isEmpty()) {
                    stack.peek().addChild(new Content.Text(textItemBuilder.toString()));
                    textItemBuilder.setLength(0);
                }

                // Pop until we find the parent (level < current) or the root
                while (!stack.isEmpty() && stack.peek().level >= heading.getLevel()) {
                    stack.pop();
                }
                // Attach the section to the parent and push to the stack
                if (!stack.isEmpty()) {
                    stack.peek().addChild(currentExtractedSection);
                }
                // Push to stack to receive the nested content
                stack.push(currentExtractedSection);

            } else if (node instanceof TableBlock tableBlock) {
                // Flush consecutive text into items of the current section
                flushMarkdownText(stack.peek(), textItemBuilder);

                // The table is added as its own child between text runs, which keeps document
                // order.
                stack.peek().addChild(buildMarkdownTable(tableBlock));
            } else if (node instanceof SoftLineBreak || node instanceof HardLineBreak) {
                // If we find a soft or hard break, add a newline to the text builder
                textItemBuilder.append("\n");
            } else {
                // Any other node is appended as raw text
                textItemBuilder.append(node.getChars());
            }
        }

        // Flush any remaining content into the last open section (or root if none)
        if (!stack.isEmpty() && !textItemBuilder.isEmpty()) {
            stack.peek().addChild(new Content.Text(textItemBuilder.toString()));
        }
        // Returns the root, not whatever section is open last.
        return root;
    }

    private static void flushMarkdownText(final Content.Section section, final StringBuilder textItemBuilder) {
        if (!textItemBuilder.isEmpty()) {
            section.addChild(new Content.Text(textItemBuilder.toString()));
            textItemBuilder.setLength(0);
        }
    }

    /**
     * Keeps both the raw markdown and the parsed cells. Headers stay an empty list when the table
     * has no head rows.
     */
    private static Content.Table buildMarkdownTable(final TableBlock tableBlock) {
        final Content.Table table = new Content.Table();
        table.text = tableBlock.getChars().toString();

        table.tableContent = new Content.TableContent();
        table.tableContent.headers = new ArrayList<>();
        table.tableContent.values = new ArrayList<>();
        // A markdown table structure is TableBlock > TableHead/TableBody > TableRow > TableCell
        for (final Node tableSection : tableBlock.getChildren()) {
            if (tableSection instanceof TableHead) {
                final List<List<String>> headerRows = extractMarkdownTableRows(tableSection);
                if (!headerRows.isEmpty()) {
                    // Only the first row of the table head is used as the header
                    // The table content's headers should only contain one row
                    table.tableContent.headers = headerRows.get(0);
                }
                continue;
            } else if (tableSection instanceof TableBody) {
                // Rows from every body are concatenated in order.
                table.tableContent.values.addAll(extractMarkdownTableRows(tableSection));
            }
        }

        return table;
    }

    private static List<List<String>> extractMarkdownTableRows(final Node tableSection) {
        final List<List<String>> rows = new ArrayList<>();
        // One visitor is reused for all cells; each call returns only that cell's text.
        final TextCollectingVisitor textCollector = new TextCollectingVisitor();
        for (final Node node : tableSection.getChildren()) {
            if (node instanceof TableRow row) {
                final List<String> values = new ArrayList<>();
                for (final Node cellNode : row.getChildren()) {
                    if (cellNode instanceof TableCell cell) {
                        values.add(textCollector.collectAndGetText(cell));
                    }
                }
                // Rows are not padded, so their lengths can differ from the header length.
                rows.add(values);
            }
        }
        return rows;
    }

    /**
     * No structuring for plain text: the whole input is a single Text child.
     */
    static Content runTxtStructuredExtraction(String txt){
        Content.Section doc = new Content.Document();
        Content.Text textStructuredItem = new Content.Text(txt);
        doc.addChild(textStructuredItem);
        return doc;
    }
}
