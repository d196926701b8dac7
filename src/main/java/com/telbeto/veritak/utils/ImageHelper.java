/*
 * Image utilities for files and bitmaps. resizeImage decodes a photo, corrects its orientation
 * through MediaManager and scales it toward 1280x960 (960x1280 for portrait). It then writes a
 * JPEG whose quality comes from compressionQuality applied to measureJpegSize of the scaled
 * bitmap. createThumbnail and saveBitmapAsPng write thumbnails and timestamped PNGs.
 */
package com.telbeto.veritak.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.telbeto.veritak.models.MediaItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageHelper {

    Context context;

    public ImageHelper(Context _context) {
        context = _context;
    }

    /**
     * Maps a byte count to a JPEG quality, counting 1000 bytes per kB. Sizes up to 500 kB give
     * 100; larger ones lose the percentage lying above 500 kB. Example: 2,000,000 bytes is 2000
     * kB, 100*1500/2000 = 75, so quality 25.
     */
    public int compressionQuality(long fileSize) {
        long kb = fileSize / 1000;
        if (kb > 500) {
            int sFactor = (int) (100 * ((kb - 500)) / kb);
            return 100 - sFactor;
        }
        return 100;
    }

    /**
     * Writes the bitmap as a quality-100 JPEG to a temporary file under LK in the files directory,
     * takes its length and deletes it. Any I/O error gives 0, which compressionQuality turns into
     * 100.
     */
    public long measureJpegSize(Bitmap bitmap) {
        long bytes = 0;
        try {
            File tempFile = new File(context.getFilesDir(), "/LK/tempfile.jpeg");
            OutputStream fOut = new FileOutputStream(tempFile);
            try {
                boolean done = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                if (done) {
                    fOut.flush();
                }
            } finally {
                fOut.close();
            }
            bytes = tempFile.length();
            if (tempFile.exists()) {
                tempFile.delete();
            }
        } catch (FileNotFoundException e) {
        } catch (IOException ie) {
        }
        return bytes;
    }

    public String resizeImage(String filePath, String tmpFilePath) throws IOException {
        int reqWidth = 1280, reqHeight = 960, wMultiplier, hMultiplier, multiplier;
        Bitmap rawBitmap = BitmapFactory.decodeFile(filePath);
        MediaManager manager = new MediaManager(context);
        rawBitmap = manager.fixOrientation(filePath, rawBitmap);
        wMultiplier = rawBitmap.getWidth() / 100;
        hMultiplier = rawBitmap.getHeight() / 100;
        // Landscape: both sides shrink by the same whole percentage, the smaller of the
        // percentages by which width exceeds 1280 and height exceeds 960, so the aspect ratio
        // holds and neither side drops below its target. Example: 3000x2000 gives 1720/30=57 and
        // 1040/20=52, so cutting 52% yields 1440x960.
        if (rawBitmap.getWidth() > rawBitmap.getHeight()) {
            if (rawBitmap.getWidth() >= reqWidth && rawBitmap.getHeight() >= reqHeight) {
                int wFactor = (rawBitmap.getWidth() - reqWidth) / wMultiplier;
                int hFactor = (rawBitmap.getHeight() - reqHeight) / hMultiplier;
                multiplier = wFactor <= hFactor ? wFactor : hFactor;
                reqWidth = rawBitmap.getWidth() - rawBitmap.getWidth() * multiplier / 100;
                reqHeight = rawBitmap.getHeight() - rawBitmap.getHeight() * multiplier / 100;
            } else {
                reqWidth = rawBitmap.getWidth();
                reqHeight = rawBitmap.getHeight();
            }

        } else if (rawBitmap.getWidth() < rawBitmap.getHeight()) {
            // Portrait applies the same rule with the targets swapped: width against 960, height
            // against 1280.
            if (rawBitmap.getWidth() >= reqHeight && rawBitmap.getHeight() >= reqWidth) {
                int wFactor = (rawBitmap.getWidth() - reqHeight) / wMultiplier;
                int hFactor = (rawBitmap.getHeight() - reqWidth) / hMultiplier;
                multiplier = wFactor <= hFactor ? wFactor : hFactor;
                reqWidth = rawBitmap.getWidth() - rawBitmap.getWidth() * multiplier / 100;
                reqHeight = rawBitmap.getHeight() - rawBitmap.getHeight() * multiplier / 100;
            } else {
                reqWidth = rawBitmap.getWidth();
                reqHeight = rawBitmap.getHeight();
            }

        } else {
            // A square of at least 960 pixels becomes 960x960; smaller squares keep their size.
            if (rawBitmap.getWidth() >= reqHeight && rawBitmap.getHeight() >= reqHeight) {
                reqWidth = reqHeight;
            } else {
                reqWidth = rawBitmap.getWidth();
                reqHeight = rawBitmap.getHeight();
            }
        }
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(rawBitmap, reqWidth, reqHeight, true);
        long size = measureJpegSize(resizedBitmap);
        // Quality comes from the scaled image's size at quality 100, so only results over 500 kB
        // are compressed harder.
        int compressQuality = compressionQuality(size);
        OutputStream fOut = new FileOutputStream(new File(tmpFilePath));
        try {
            boolean done = resizedBitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, fOut);
            if (done) {
                fOut.flush();
            }
        } finally {
            fOut.close();
        }
        rawBitmap.recycle();
        resizedBitmap.recycle();
        return tmpFilePath;
    }

    /**
     * Returns true only when a thumbnail was made and written to item.thumbnailUrl; a missing
     * source or a null bitmap gives false. mediaType 1 is decoded as an image and cropped to
     * 48x48; any other type is handled as a video.
     */
    public boolean createThumbnail(MediaItem item) {
        FileOutputStream fos = null;
        boolean success = false;
        File sourceFile = new File(item.url);
        if (sourceFile.exists()) {
            Bitmap bitmap;
            if (item.mediaType == 1) {
                bitmap = BitmapFactory.decodeFile(sourceFile.getAbsolutePath());
                bitmap = ThumbnailUtils.extractThumbnail(bitmap, 48, 48);
            } else {
                bitmap = ThumbnailUtils.createVideoThumbnail(sourceFile.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
            }
            if (bitmap != null) {
                try {
                    fos = new FileOutputStream(item.thumbnailUrl);
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                        return success;
                    }
                } catch (Exception e) {
                    return success;
                } finally {
                    try {
                        if (fos != null) {
                            fos.close();
                            bitmap.recycle();
                        }
                    } catch (IOException e) {
                        // A failed close is also reported as failure
                        return success;
                    }
                }
                // Reached only when the thumbnail was written and closed; any failure returns
                // false.
                success = true;
            }
        }
        return success;
    }

    /**
     * Returns the file's absolute path, or null when opening or compressing fails; an error on
     * close is only printed and the path is still returned.
     */
    public String saveBitmapAsPng(Bitmap bmp) {
        ContextWrapper cw = new ContextWrapper(context);
        File dir = cw.getDir("CaptureImage", Context.MODE_PRIVATE);
        String imageName = "image-" + System.currentTimeMillis() + ".png";
        File file = new File(dir, imageName);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return dir.getAbsolutePath() + "/" + imageName;
    }


}
