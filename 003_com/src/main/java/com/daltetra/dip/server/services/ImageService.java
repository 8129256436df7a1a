/*
 * Stores, generates and serves pictures for projects, users, apps and other objects, with all
 * persistence delegated to the injected images DAO. Uploads and captured thumbnails are decoded,
 * re-encoded as PNG and saved after the object's cached pictures are cleared. getImage is the main
 * read path: it chooses between plugin or business app files, the stored original, a cached
 * resized copy or a generated default, then resizes and caches when allowed. Generated defaults
 * pick their color and pattern from string hash codes, so the same key always yields the same
 * look. Project lifecycle events, subscribed at startup, clear a project's cache.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.businessapps.BusinessAppsImageService;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.ImagesDAO;
import com.daltetra.dip.projects.apps.CustomAppTemplatesService;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.notifications.backend.ProjectGlobalEvent;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ImageUtils;
import com.daltetra.dss.shadelib.com.google.common.collect.ImmutableList;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.input.AutoCloseInputStream;

import jakarta.annotation.PostConstruct;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableLong;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ImageService {
    /**
     * Public height constant for thumbnails; nothing in this class reads it.
     */
    public static final int THUMBNAIL_IMAGE_HEIGHT = 150;

    /**
     * Point size used for initials on a full-size default project picture, and the base that
     * computeInitialsFontSizeForThumbnail scales down for resized output.
     */
    private static final int DEFAULT_INITIALS_FONT_SIZE = 80;

    @Autowired
    ImagesDAO dao;

    @Autowired
    PubSubService pubSub;

    @Autowired
    CustomAppTemplatesService customAppTemplatesService;

    /**
     * Palette indexed by generateProjectColor via a hash modulo its size. registerHandlers may
     * replace it with white-labeling colors, so anything computed before startup can differ from
     * later results.
     */
    public List<Color> defaultProjectColors = ImmutableList.of(
            new Color(0xf9, 0xbd, 0x38),
            new Color(0xa0, 0xa0, 0xa0),
            new Color(0x28, 0xaa, 0xdd),
            new Color(0x29, 0xaf, 0x5d),
            new Color(0xf2, 0x8c, 0x38),
            new Color(0xf4, 0x43, 0x36) // RED
    );

    /**
     * Number of pattern resources; generateProjectPattern returns 1 to this value, and
     * makeDefaultProjectPicBackground rejects requested patterns outside that range.
     */
    private static final int PATTERN_COUNT = 8;

    /**
     * Accepts sizes of one to three digits on each side of an "x", for example "150x150", anchored
     * at both ends so "1500x10" is rejected.
     */
    private final Pattern sizePattern = Pattern.compile("^[0-9]{1,3}x[0-9]{1,3}$");
    private static final Logger logger = Logger.getLogger("image.service");

    /**
     * Decodes any format ImageIO can read and always stores PNG. Undecodable data is logged and
     * dropped without an exception, so callers cannot tell it failed.
     */
    public void setImage(String projectKey, String type, String id, byte[] imgBytes) throws IOException {
        InputStream imgStream = new ByteArrayInputStream(imgBytes);
        BufferedImage img = ImageIO.read(imgStream);
        if (img == null) {
            logger.error("Unable to set image as no decoder have been found for the supplied image data");
            return;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if ("USER".equals(type)) {
            // User pictures are passed through the rescale helper with a maximum of 256; other
            // types keep their decoded dimensions.
            BufferedImage imgToWrite = ImageUtils.rescaleImageToMaxSize(img, 256);
            ImageIO.write(imgToWrite, "png", baos);
        } else {
            ImageIO.write(img, "png", baos);
        }
        // Cached resized copies were derived from the previous original, so they are cleared
        // before the new one is stored to keep stale thumbnails from being served.
        dao.clearCachedPictures(projectKey, type, id);
        dao.setOriginalImage(projectKey, type, id, new ByteArrayInputStream(baos.toByteArray()));
    }
    /**
     * The _NT suffix matches the assertion below: the caller must not hold a transaction. When
     * only one target dimension is given, the other is derived from the aspect ratio, for example
     * a 600x400 capture with width 300 gives height round(300*400/600) = 200 and a "300x200"
     * thumbnail. With both null the image is stored at its own size.
     */
    public void setCapturedThumbnail_NT(String projectKey, String type, String id, byte[] imgBytes,
                                        Integer resizeWidth, Integer resizeHeight) throws IOException {

        // First, check that we do not hold a transaction
        TransactionContext.assertNoAttachedTransaction();

        InputStream imgStream = new ByteArrayInputStream(imgBytes);
        BufferedImage img = ImageIO.read(imgStream);
        if (img == null) {
            logger.error("Unable to set image as no decoder have been found for the supplied image data");
            return;
        }
        if (resizeWidth != null || resizeHeight != null){
            if (resizeHeight==null){
                resizeHeight = (int)Math.round(resizeWidth * ((double)img.getHeight())/img.getWidth());
            } else if ( resizeWidth==null){
                resizeWidth  = (int)Math.round(resizeHeight * ((double)img.getWidth())/img.getHeight());
            }
            // The size string is built in the same "WxH" form that getImage accepts.
            img = ImageUtils.generateThumbnail(img, "" + resizeWidth + 'x' + resizeHeight);
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(img, "png", baos);

        // Clearing comes first for the same reason as in setImage: resized copies of the old
        // thumbnail would otherwise outlive it.
        dao.clearCachedPictures(projectKey, type, id);
        dao.setCapturedThumbnail(projectKey, type, id, new ByteArrayInputStream(baos.toByteArray()));
    }

    /**
     * Failures are logged and swallowed so that an event handler calling this never propagates an
     * IOException.
     */
    public void clearCache(String projectKey) {
        logger.info("Clearing cached pictures for project " + projectKey);
        try {
            dao.clearProjectCachedPictures(projectKey);
        } catch (IOException e) {
            logger.warn("Failed to clear cached pictures for project", e);
        }
    }

    /**
     * Runs once after injection, so pubSub is already set when subscribing.
     */
    @PostConstruct
    public void registerHandlers() {
        logger.debug("Init images service");
        // A single listener serves all three events and casts each event to ProjectGlobalEvent to
        // read its project key.
        DSSEventListener<ProjectGlobalEvent> listener = event -> clearCache(((ProjectGlobalEvent)event).projectKey);
        pubSub.subscribe("project-bundle-activated", listener);
        pubSub.subscribe("project-deleted", listener);
        pubSub.subscribe("project-created", listener);

        GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        if (gs.whiteLabeling != null && gs.whiteLabeling.defaultProjectColors != null && !gs.whiteLabeling.defaultProjectColors.isEmpty()) {

            // Each configured color is read as a list whose first three entries are the red, green
            // and blue components. The non-empty check keeps the palette from being empty, which
            // would make the modulo in generateProjectColor divide by zero.
            defaultProjectColors = gs.whiteLabeling.defaultProjectColors.stream().map(col -> new Color(col.get(0), col.get(1), col.get(2))).collect(Collectors.toList());
        }
        logger.debug("Done init images settings service");
    }

    public Set<String> cleanupPromotedContentImages(Set<String> imagesToKeep) throws IOException {
        return dao.cleanupPromotedContentImages(imagesToKeep);
    }

    public void deleteWorkspaceImages(String workspaceKey, List<String> imagesToRemove) throws IOException {
        dao.deleteWorkspaceImages(workspaceKey, imagesToRemove);
    }
    public void deleteAllWorkspaceImages(String workspaceKey) throws IOException {
        dao.deleteAllWorkspaceImages(workspaceKey);
    }

    public void removeImage(String projectKey, String type, String id) throws IOException {
        dao.removeOriginalImage(projectKey, type, id);
    }

    public void cleanupAppImageTiles(String projectKey, Set<String> activeImageIds) throws IOException {
        // A null project key is ignored without error.
        if(projectKey == null) return;

        dao.cleanupAppImageTiles(projectKey, activeImageIds);
    }

    /**
     * Fallback for types not matched in getDefaultPicture; only DASHBOARD_TILE has a bundled
     * resource, and any other type throws an Error that escapes IOException handling.
     */
    private AutoCloseInputStream getDefaultInsightPicture(String projectKey, String type, String id) {
        if (type.equals("DASHBOARD_TILE")) {
            String res = "com/daltetra/dip/images/default-INSIGHT.png";
            return new AutoCloseInputStream(getClass().getClassLoader().getResourceAsStream(res));
        } else {
            throw new Error("Should not ask for default image here");
        }
    }

    /**
     * Scales each channel by 0.92 and truncates, for example red 200 becomes 184; the result is
     * always opaque.
     */
    private Color darker(Color in) {
        double FACTOR = 0.92;
        return new Color(Math.max((int)(in.getRed()  * FACTOR), 0),
                Math.max((int)(in.getGreen()* FACTOR), 0),
                Math.max((int)(in.getBlue() * FACTOR), 0));
    }

    private Color generateProjectColor(String seed) {
        int hashcode = seed.hashCode();
        // Math.abs(Integer.MIN_VALUE) is still negative, so that hash is mapped to index 0 instead
        // of producing a negative index. With the six default colors, a hash of 13 selects index
        // 1.
        int rnd = (hashcode == Integer.MIN_VALUE) ? 0 : Math.abs(hashcode) % defaultProjectColors.size();
        return defaultProjectColors.get(rnd);
    }

    public Integer generateProjectPattern(String seed) {
        int hashcode = seed.hashCode();
        // Same hash guard as generateProjectColor, then shifted by one so patterns are numbered 1
        // to PATTERN_COUNT; a hash of 13 gives 13 % 8 + 1 = 6.
        return ((hashcode == Integer.MIN_VALUE) ? 0 : Math.abs(hashcode) % ImageService.PATTERN_COUNT) + 1;
    }

    /**
     * Only the first letter is uppercased and the second is kept as written: "my project" gives
     * "Mp". A single word keeps its own first two characters, so "data" gives "Da". Because \w
     * includes underscores, "a_b" counts as one word, while "a-b" yields "ab". Null or empty input
     * returns "".
     */
    public String getProjectInitials(String name) {
        if (name == null || name.isEmpty()) {
            return "";
        }

        String initials = name;

        // We take all the words that start a string or follow a white space,
        // then extract the initials from these words (ignoring non alpha-numeric
        // characters). If we find at least two words, that gives us the two
        // initials
        Pattern pattern = Pattern.compile("\\b(\\w)");
        Matcher matcher = pattern.matcher(name);
        StringBuilder matchCollector = new StringBuilder();
        while (matcher.find()) {
            matchCollector.append(matcher.group(1));
        }

        if (matchCollector.length() >= 2) {
            initials = matchCollector.toString();
        }

        if (initials.length() >= 2) {
            return initials.substring(0, 1).toUpperCase() + initials.charAt(1);
        } else {
            return initials.toUpperCase();
        }
    }

    public String generateProjectColorAsHex(String projectKey) {
        // mask is to get ff out of alpha field : 0xff000064 -> 0x00000064
        return String.format("#%06x", generateProjectColor(projectKey).getRGB() & 0x00FFFFFF);
    }

    /**
     * Loads the numbered pattern resource, copies it into an ARGB image and tints it. The color is
     * either a string accepted by Color.decode, such as "#28aadd", or the hash-derived palette
     * color.
     */
    private BufferedImage makeDefaultProjectPicBackground(String projectKey, String color, Integer pattern) throws IOException {

        // Choose a default pattern (based on hashcode if no pattern was specified)
        if (pattern == null || pattern <= 0 || pattern > PATTERN_COUNT) {
            pattern = generateProjectPattern(projectKey);
        }

        AutoCloseInputStream in = new AutoCloseInputStream(getClass().getClassLoader().getResourceAsStream("com/daltetra/dip/images/patterns/" + pattern + ".png"));
        BufferedImage newImg =  ImageIO.read(in);
        int width  = newImg.getWidth();
        int height = newImg.getHeight();
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = img.createGraphics();
        g2d.drawImage(newImg, 0, 0, null);

        Color imageColor;
        if (color != null) {
            imageColor = Color.decode(color);
        } else {
            imageColor = generateProjectColor(projectKey);
        }

        g2d.setColor(imageColor);
        // SRC_ATOP at 0.75 only paints where the pattern already has pixels, so transparent areas
        // of the pattern stay transparent and the pattern shows faintly through the tint.
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 0.75f));
        g2d.fillRect(0, 0, width, height);  // draw the background in color

        g2d.dispose();

        return img;
    }

    /**
     * Height counts double, so the smaller of the two ratios usually comes from the width. For
     * example, a 100x50 thumbnail of a 400x200 image gives widthScale 0.25 and heightScale 0.5, so
     * the size is round(80 * 0.25) = 20. The result is never below 1.
     */
    private static int computeInitialsFontSizeForThumbnail(BufferedImage resizedThumbnail, BufferedImage originalImg) {
        double widthScale = ((double) resizedThumbnail.getWidth()) / originalImg.getWidth();
        double heightScale = (resizedThumbnail.getHeight() * 2.0) / originalImg.getHeight();
        return Math.max(1, (int) Math.round(DEFAULT_INITIALS_FONT_SIZE * Math.min(widthScale, heightScale)));
    }

    /**
     * Draws at most two characters in white, centered from their measured pixel bounds; blank or
     * null initials leave the image untouched.
     */
    private void renderInitials(BufferedImage image, String initials, int fontSize) {
        if (StringUtils.isBlank(initials)) {
            return; // nothing to render
        }

        // 2 characters max
        String croppedInitials = initials.length() < 2 ? initials : initials.substring(0, 2);

        Font font = new Font("Arial", Font.PLAIN, Math.max(1, fontSize));

        // Let's find the dimensions of the generated text
        FontRenderContext frc = new FontRenderContext(null, true, true);
        TextLayout layout = new TextLayout(croppedInitials, font, frc);
        Rectangle textR = layout.getPixelBounds(null, 0f, 0f);

        // Write the text in the background image (white)
        Graphics2D g2d = (Graphics2D) image.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
        g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g2d.setFont(font);
        g2d.setColor(Color.white);
        // SRC_ATOP keeps the text inside the non-transparent parts of the background.
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 1f));
        // drawString takes the baseline, so adding half the text height to the vertical center
        // places the glyph box roughly in the middle.
        g2d.drawString(croppedInitials, (int)(image.getWidth()/2-textR.getWidth()/2.), (int)(image.getHeight()/2+textR.getHeight()/2.));
        g2d.dispose();
    }

    private InputStream bufferedImageToInputStream(BufferedImage image) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(image, "png", baos);
        return new ByteArrayInputStream(baos.toByteArray());
    }

    /**
     * Caching is allowed only when no customization was requested, because the cache key has no
     * room for color, pattern or initials and one cached entry would otherwise be served for
     * different requests.
     */
    private boolean canUseCachedResizedPicture(String color, Integer pattern, String initials) {
        return color == null && pattern == null && initials == null;
    }

    /**
     * Builds a full-size default project picture with initials at the base font size and returns
     * it as PNG bytes.
     */
    private InputStream makeDefaultProjectPic(String projectKey, String color, Integer pattern, String initials) throws IOException {
        BufferedImage img = makeDefaultProjectPicBackground(projectKey, color, pattern);

        // Add project initials to background image
        renderInitials(img, initials, DEFAULT_INITIALS_FONT_SIZE);
        img.flush();

        return bufferedImageToInputStream(img);
    }

    /**
     * The picture is a colored square holding the uppercased first character of id at 418 points,
     * with 300 pixels of margin added to the larger glyph dimension. An empty id makes substring
     * throw.
     */
    private InputStream makeDefaultUserPic(String id) throws IOException {
        int margin = 300;
        Font font = new Font("Arial", Font.PLAIN, 418);
        // Let's find the dimensions of the generated text
        FontRenderContext frc = new FontRenderContext(null, true, true);
        TextLayout layout = new TextLayout(id.substring(0, 1).toUpperCase(), font, frc);
        Rectangle r = layout.getPixelBounds(null, 0f, 0f);

        // Make final image
        int imageSize = Math.max(r.width, r.height) + margin;
        BufferedImage bi = new BufferedImage(imageSize, imageSize, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = (Graphics2D) bi.getGraphics();
        int hashcode = id.hashCode();
        // Twelve colors are chosen by hash modulo 12, with the same Integer.MIN_VALUE guard as the
        // project palette, so one id always gets the same color.
        int rnd = (hashcode == Integer.MIN_VALUE) ? 0 : Math.abs(hashcode) % 12;
        switch(rnd) {
        case 0:
            g2d.setColor(new Color(0xF4, 0x43, 0x36));
            break;
        case 1:
            g2d.setColor(new Color(0xE9, 0x1E, 0x63));
            break;
        case 2:
            g2d.setColor(new Color(0x9C, 0x27, 0xB0));
            break;
        case 3:
            g2d.setColor(new Color(0x67, 0x3A, 0xB7));
            break;
        case 4:
            g2d.setColor(new Color(0x21, 0x96, 0xF3));
            break;
        case 5:
            g2d.setColor(new Color(0x00, 0xBC, 0xD4));
            break;
        case 6:
            g2d.setColor(new Color(0x00, 0x96, 0x88));
            break;
        case 7:
            g2d.setColor(new Color(0x4C, 0xAF, 0x50));
            break;
        case 8:
            g2d.setColor(new Color(0x8B, 0xC3, 0x4A));
            break;
        case 9:
            g2d.setColor(new Color(0xCD, 0XDC, 0x39));
            break;
        case 10:
            g2d.setColor(new Color(0xf9, 0xbd, 0x38)); // yellow
            break;
        case 11:
            g2d.setColor(new Color(0xf2, 0x8c, 0x38)); // orange
            break;
        }
        g2d.fillRect(0, 0, imageSize, imageSize);
        g2d.setColor(Color.white);
        // Pixel bounds are measured from the baseline origin and r.y is negative above it, so
        // subtracting r.x and r.y before adding half the free space centers the glyph itself.
        int offsetX = (-r.x) + (imageSize - r.width) / 2;
        int offsetY = (-r.y) + (imageSize - r.height) / 2;
        layout.draw(g2d, offsetX, offsetY);
        g2d.dispose();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(bi, "png", baos);
        return new ByteArrayInputStream(baos.toByteArray());
    }

    /**
     * Synchronized with getImage so the shared Graphics work is not interleaved between requests.
     * Returns null for WORKSPACE_OBJECT, and captured-thumbnail types return whatever the DAO
     * holds.
     */
    public synchronized InputStream getDefaultPicture(String projectKey, String type, String id, String color,
                                                      Integer pattern, String initials, MutableLong lastModified) throws IOException {
        InputStream stream;
        switch(type) {
        case "PROJECT":
        case "PUBLISHED_PROJECT":
            stream = makeDefaultProjectPic(projectKey, color, pattern, initials);
            break;
        case "USER":
            stream = makeDefaultUserPic(id);
            break;
        case "APP":
        case "APPFULL":
        case "APP_BANNER":
            // Use the same color/pattern/initials as a project
            stream = makeDefaultProjectPic(id, color, pattern, initials);
            break;
        case "WORKSPACE_OBJECT":
            stream = null;
            break;
        case "APP_INSTANCE":
            if (StringUtils.isBlank(color)) {
                // lastModified is passed through to the DAO only on this path.
                InputStream appImage = dao.getOriginalImage(projectKey, "APP", id, lastModified);
                if (appImage != null) {
                    // When a color is explicitly requested, a generated default picture is returned
                    // instead of the application original image
                    stream = appImage;
                    break;
                }
            }

            stream = makeDefaultProjectPic(id, color, pattern, initials);
            break;
        case "DASHBOARD":
        case "WEB_APP":
        case "ARTICLE":
        case "DATASET":
            stream = dao.getCapturedThumbnail(projectKey, type, id);
            break;
        default:
            stream = getDefaultInsightPicture(projectKey, type, id);
            break;
        }
        return stream;
    }

    /**
     * Plugin app templates use the modification time of their image file as the hash, 0 when it
     * has no file; every other object asks the DAO, where 0 means no original image.
     */
    public long getOriginalImgHash(String projectKey, String type, String id) throws IOException {
        if (isPluginAppTemplate(type, id)) {
            File appImage = customAppTemplatesService.getAppImage(type, id);
            if (appImage == null) {
                return 0;
            } else {
                return appImage.lastModified();
            }
        }
        return dao.getOriginalImageHash(projectKey, type, id);
    }

    // Derive a hash from the object's identity, used when no original image is known
    public long generateNewImgHash(String projectKey, String type, String id) throws IOException {
        // Hashes the project key, type and id joined with dots and negates a negative result.
        int h = (projectKey + "." + type + "." + id).hashCode();
        return h < 0 ? -h : h;
    }

    /**
     * Falls back to the identity-derived hash when no original image is known, so callers always
     * receive a value for default pictures.
     */
    public long getImgHash(String projectKey, String type, String id) throws IOException {
        long hash = getOriginalImgHash(projectKey, type, id);
        if (hash == 0) {
            return generateNewImgHash(projectKey, type, id);
        } else {
            return hash;
        }
    }

    /**
     * Serves the template's own file if present, otherwise a default picture seeded by the app id.
     */
    private InputStream getPluginAppImage(String type, String id, String color, Integer pattern, String initials) throws IOException {
        File appImage = customAppTemplatesService.getAppImage(type, id);
        if (appImage == null) {
            return makeDefaultProjectPic(id, color, pattern, initials);
        } else {
            return FileUtils.openInputStream(appImage);
        }
    }


    /**
     * Same fallback as plugin templates, with the file looked up by id through the static business
     * apps service.
     */
    private InputStream getBusinessAppImage(String id, String color, Integer pattern, String initials) throws IOException {
        File appImage = BusinessAppsImageService.getImage(id);
        if (appImage == null) {
            return makeDefaultProjectPic(id, color, pattern, initials);
        } else {
            return FileUtils.openInputStream(appImage);
        }
    }

    /**
     * Long.MAX_VALUE signals that a user-chosen original never changes; otherwise the captured
     * thumbnail's own timestamp is returned.
     */
    public long getCapturedObjectThumbnailLastModified(String projectKey, String type, String id) throws IOException {
        long originalImageHash = dao.getOriginalImageHash(projectKey, type, id);
        if (originalImageHash != 0) {
            // User has selected a user provided original image, it won't change
            return Long.MAX_VALUE;
        } else {
            // Is it the automatically generated captured thumbnail ?
            return dao.getCapturedThumbnailLastModified(projectKey, type, id);
        }
    }

    /**
     * Resolution order: plugin template, business app, stored original or generated default for a
     * blank or "original" size, and a resized image for a valid "WxH" size. Any other size raises
     * an invalid-argument error.
     */
    public synchronized InputStream getImage(String projectKey, String type, String id, String size,
                                             MutableLong lastModified, String color, Integer pattern, String initials) throws IOException {

        /* Special case for plugin-defined apps */
        if (isPluginAppTemplate(type, id)) {
            return getPluginAppImage(type, id, color, pattern, initials);
        } else if (isBusinessApp(type, id)) {
            return getBusinessAppImage(id, color, pattern, initials);
        }

        // Get the default image or the explicitely uploaded one
        if (StringUtils.isBlank(size) || StringUtils.equals(size, "original")) {
            InputStream pic = dao.getOriginalImage(projectKey, type, id, lastModified);
            if (pic == null) {
                pic = getDefaultPicture(projectKey, type, id, color, pattern, initials, lastModified);
            }
            return pic;
        }

        // Try to find a cached resized picture
        if (sizePattern.matcher(size).find()) {
            // Check that the image is not the default image
            long originalImageHash = dao.getOriginalImageHash(projectKey, type, id);
            boolean isDefaultPicture = originalImageHash == 0;
            // A stored original can always be cached; a generated default only when it has no
            // customization.
            boolean canUseCachedResized = !isDefaultPicture || canUseCachedResizedPicture(color, pattern, initials);

            // If using the cached version of the image is allowed, try to retrieve it
            if (canUseCachedResized) {
                InputStream pic = dao.getResizedImage(projectKey, type, id, size, lastModified);
                if (pic != null) {
                    return pic;
                }
            }

            // We did not find a cached version of the image, so convert it ourselves
            // Find the appropriate original image
            BufferedImage originalImg;
            boolean shouldRenderInitials = false;
            if (!isDefaultPicture) {
                // Load the explicitely defined image
                InputStream originalPic = dao.getOriginalImage(projectKey, type, id, lastModified);
                // ImageIO.read consumes the stream here and the result is not checked for null
                // before resizing.
                originalImg = ImageIO.read(originalPic);
            } else {
                // Try loading the original app image if it is an application instance
                // and no custom color has been requested
                InputStream inheritedApplicationImage = null;
                if ("APP_INSTANCE".equals(type) && StringUtils.isBlank(color)) {
                    // App instances without a custom color inherit the parent app's stored picture
                    // before falling back to a generated one.
                    inheritedApplicationImage = dao.getOriginalImage(projectKey, "APP", id, lastModified);
                }

                if (inheritedApplicationImage != null) {
                    originalImg = ImageIO.read(inheritedApplicationImage);
                } else {
                    // Otherwise we generate a new default image
                    // (we do not need to render the initials, as they will be rendered after resizing)
                    originalImg = ImageIO.read(getDefaultPicture(projectKey, type, id, color, pattern, null, lastModified));
                    shouldRenderInitials = StringUtils.isNotBlank(initials);
                }
            }

            // Resize
            BufferedImage resizedThumbnail = ImageUtils.generateThumbnail(originalImg, size);

            // Render initials (on top of the resized picture)
            if (shouldRenderInitials) {
                int scaledFontSize = computeInitialsFontSizeForThumbnail(resizedThumbnail, originalImg);
                renderInitials(resizedThumbnail, initials, scaledFontSize);
            }

            // Convert into a byte array
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(resizedThumbnail, "png", baos);
            byte[] bytes = baos.toByteArray();

            // Cache the results
            if (canUseCachedResized) {
                // The same byte array feeds both the cache and the returned stream.
                dao.setResizedImage(projectKey, type, id, new ByteArrayInputStream(bytes), size);
            }

            return new ByteArrayInputStream(bytes);
        }
        throw ErrorContext.iaef("Invalid size argument : %s", size);
    }

    /**
     * Plugin templates are recognized only by the PLUGIN_ id prefix on the four app types; a null
     * id throws here.
     */
    private boolean isPluginAppTemplate(String type, String id) {
        return ("APP".equals(type) || "APPFULL".equals(type) || "APP_INSTANCE".equals(type) || "APP_BANNER".equals(type)) && id.startsWith("PLUGIN_");
    }

    /**
     * Recognized by type alone; id is not examined.
     */
    private boolean isBusinessApp(String type, String id) {
        return "BUSINESS_APP".equals(type);
    }

    public File getWorkspaceObjectCustomImage(String workspaceKey, String id) {
        return dao.getWorkspaceOriginalPictureFile(workspaceKey, id);
    }
}
