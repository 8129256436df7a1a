/*
 * Encodes a GIF inline as base64 and asks the service for the vision-model queries that describe
 * it. It checks that the first query's last message carries the picture as PNG. It also checks
 * that the image node's own mime type has been switched to PNG, so the file it is saved under
 * matches.
 */
package com.daltetra.dip.docextraction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.docextraction.common.InputRefs;
import com.daltetra.dip.llm.online.LLMClient;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The queries that ask a vision model to describe the images of an extracted document. */
class DocExtractionServiceTest {

    @Test
    void anImageConvertedToPngIsSentAndKeptAsPng(@TempDir Path home) throws Exception {
        DKUApp.configureNoConfig(home.toString(), home.toString());
        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        // ImageIO can write a 4x4 indexed-colour image as a valid GIF; its pixels play no part in
        // the assertions.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_BYTE_INDEXED), "gif", gif);
        Content.Image image = new Content.Image();
        image.mimeType = "image/gif";
        image.imageRef = new InputRefs.SingleInlineImage(Base64.getEncoder().encodeToString(gif.toByteArray()), "image/gif");

        // Default annotation settings, a document name, false, an empty list and 0.8 are held
        // fixed; only the image and its GIF encoding drive what is asserted.
        DocExtractionService.ImageTraversalResult result = new DocExtractionService().buildVLMAnnotationOnImageQueries(
                image, new ContentExtractor.VLMAnnotationSettings(), "doc.pdf", false, List.of(), 0.8);

        List<LLMClient.ChatMessage> messages = result.queries().get(0).messages;
        // The image is expected as the first part of the last message of the query.
        LLMClient.ChatMessagePart sent = messages.get(messages.size() - 1).parts.get(0);
        assertEquals("image/png", sent.imageMimeType);
        // the image is saved to the output folder under the extension of its mime type
        assertEquals("image/png", image.mimeType);
    }
}
