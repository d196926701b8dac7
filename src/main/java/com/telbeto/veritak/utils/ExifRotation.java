/*
 * Rotates or mirrors a decoded bitmap so that it matches the EXIF orientation tag of the image
 * file it came from. readExifOrientation reads the tag through reflection and turns every failure
 * into the normal orientation. correctOrientation maps the tag to a Matrix and redraws the bitmap
 * through it.
 */
package com.telbeto.veritak.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;

public class ExifRotation {
    // Reads the EXIF orientation tag through reflection; falls back to normal orientation
    private static int readExifOrientation(String filePath) {
        try {
            int apiLevel = Build.VERSION.SDK_INT;
            // The reflective lookup runs only on API level 5 and above. Below that, or when any
            // reflection failure is caught below, the method falls through to ORIENTATION_NORMAL,
            // so correctOrientation returns its input untouched.
            if (apiLevel >= 5) {
                Class c = Class.forName("android.media.ExifInterface");
                Object instance = c.getConstructor(String.class).newInstance(filePath);
                return (int) c.getMethod("getAttributeInt",
                        String.class,
                        int.class).invoke(instance,
                        (String) c.getField("TAG_ORIENTATION").get(null),
                        ExifInterface.ORIENTATION_NORMAL);
            }
        } catch (ClassNotFoundException ex) {   /* pass */
        } catch (NoSuchMethodException ex) { } catch (SecurityException ex) {
            /* pass */
        } catch (NoSuchFieldException ex) {
            /* pass */
        } catch (IllegalArgumentException e) { } catch (InstantiationException e) {
            /* pass */
        } catch (IllegalAccessException e) {
            /* pass */
        } catch (InvocationTargetException e) {
            /* pass */
        }
        return ExifInterface.ORIENTATION_NORMAL;
    }

    /**
     * When a transformed copy is made, the input bitmap is recycled, so callers must use only the
     * returned bitmap. For normal, unlisted or unreadable orientations, or when memory runs out,
     * the same object comes back unrecycled.
     */
    public static Bitmap correctOrientation(String imagePath, Bitmap bitmap) {
        int orientation = readExifOrientation(imagePath);
        if (orientation != ExifInterface.ORIENTATION_NORMAL) {
            Matrix matrix  = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    // Turning a 400x300 bitmap by 90 degrees gives a 300x400 result, because
                    // createBitmap sizes its output to the transformed bounds.
                    matrix.setRotate(90);
                    break;

                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.setScale(-1,1);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.setRotate(180);
                    break;

                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    // A 180-degree turn reverses both axes, and the horizontal mirror that follows
                    // restores the x axis, which leaves only the vertical flip.
                    matrix.setRotate(180);
                    matrix.postScale(-1,1);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.setRotate(-90);
                    break;

                case ExifInterface.ORIENTATION_TRANSPOSE:
                    // postScale is applied after the rotation, so this is a quarter turn followed
                    // by a horizontal mirror. The transverse case does the same with a -90 turn.
                    matrix.setRotate(90);
                    matrix.postScale(-1,1);
                    break;

                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.setRotate(-90);
                    matrix.postScale(-1,1);
                    break;

                default:
                    // int values not supported
                    return bitmap;
            }

            try {
                Bitmap oriented = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(),
                        matrix, true);
                bitmap.recycle();
                return oriented;
            }
            catch(OutOfMemoryError oom) {
                //not much to do, just return the original bitmap
            }
        }
        return bitmap;
    }
}
