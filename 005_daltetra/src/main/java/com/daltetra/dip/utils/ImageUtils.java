package com.daltetra.dip.utils;

import com.mortennobel.imagescaling.AdvancedResizeOp;
import com.mortennobel.imagescaling.ResampleOp;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

public final class ImageUtils {

    private ImageUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Shrinks the image so that neither side exceeds maxSize, keeping the aspect ratio. Images
     * that already fit are returned as the same instance, in their original type.
     */
    public static BufferedImage rescaleImageToMaxSize(BufferedImage img, int maxSize) {
        int height = img.getHeight();
        int width = img.getWidth();

        BufferedImage imgToWrite;
        if (height > maxSize || width > maxSize) {
            // Downscale
            int requiredHeight, requiredWidth;
            if (height > width) {
                requiredHeight = maxSize;
                // The longer side becomes maxSize and the other side is scaled down with integer
                // division, to no less than the 3 pixels that the resampler needs. For example,
                // 1000x500 with maxSize 200 gives 200x100, and 333x1000 gives 66x200.
                requiredWidth = Math.max(3, (width * maxSize ) / height);
            } else {
                requiredHeight = Math.max(3, (height * maxSize ) / width);
                requiredWidth = maxSize;
            }
            ResampleOp resampler = new ResampleOp(requiredWidth, requiredHeight);
            resampler.setUnsharpenMask(AdvancedResizeOp.UnsharpenMask.None);
            BufferedImage rescaledImage = resampler.filter(img, null);

            // Convert to a BufferedImage with image type ARGB if it is not
            BufferedImage output = new BufferedImage(requiredWidth, requiredHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = output.createGraphics();
            g2d.setBackground(new Color(0, 0, 0, 0));
            AffineTransform at=new AffineTransform();
            g2d.drawRenderedImage(rescaledImage, at);

            imgToWrite = output;
        } else {
            imgToWrite = img;
        }
        return imgToWrite;
    }

    /**
     * Generate a thumbnail image with a certain size
     *
     * @param image the original image
     * @param size must be like 250x83
     * @return the resized ARGB image
     */
    public static BufferedImage generateThumbnail(BufferedImage image, String size) {
        // Expects "WIDTHxHEIGHT". A value without 'x' throws ArrayIndexOutOfBoundsException, and
        // non-numeric parts throw NumberFormatException. The aspect ratio is not preserved.
        String[] splits = size.split("x");
        int requiredWidth = Integer.parseInt(splits[0]);
        int requiredHeight = Integer.parseInt(splits[1]);

        ResampleOp resampler = new ResampleOp(requiredWidth, requiredHeight);
        resampler.setUnsharpenMask(AdvancedResizeOp.UnsharpenMask.None);
        BufferedImage rescaledImage = resampler.filter(image, null);

        // Convert to a BufferedImage with image type ARGB if it is not
        BufferedImage output = new BufferedImage(requiredWidth, requiredHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = output.createGraphics();
        g2d.setBackground(new Color(0, 0, 0, 0));
        AffineTransform at=new AffineTransform();
        g2d.drawRenderedImage(rescaledImage, at);

        return output;
    }

}
