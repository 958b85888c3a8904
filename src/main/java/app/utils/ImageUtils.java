package app.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;

import org.elbetra.common.StringUtils;

import res.DrawableRes;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageUtils {
  private static final int SMALL_IMAGE_WIDTH = 128; // square
  private static final int SMALL_IMAGE_SIZE_LIMIT = 64 * 1024; // 64K
  private static final Map<Uri, Boolean> smallImageCache = new HashMap<Uri, Boolean>();

  /**
   * Attempts to determine if the given stream is small.
   * @param stream stream to measure, the stream's total size must be within the limits in order for it to be considered small.
   * @return whether it looks like the given stream represents a small image.
   * 
   */
  private static boolean isSmallImage(InputStream stream) throws IOException {
    if (stream.available() > SMALL_IMAGE_SIZE_LIMIT) {
      return false;
    }

    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeStream(stream, null, options);
    return ((options.outWidth <= SMALL_IMAGE_WIDTH) && (options.outHeight <= SMALL_IMAGE_WIDTH));
  }

  /**
   * Attempts to determine if the image specified by the given instance is a small or big image.
   * @param imageUri image URI to check for.
   * @param context current context.
   * @return true if the image is small, false otherwise.
   */
  public static boolean isSmallImageUri(Uri imageUri, Context context) throws IOException {
    // Internal images are always considered small.
    final String scheme = imageUri.getScheme();
    if ("android.resource".equals(scheme)) {
      return true;
    }
    
    // Try to use the cached value.    
    if (smallImageCache.containsKey(imageUri)) {
      return smallImageCache.get(imageUri);
    }
    
    // Check the file size first, then decode the image bounds.
    boolean result = false;
    final ContentResolver cr = context.getContentResolver();
    ParcelFileDescriptor pfd = cr.openFileDescriptor(imageUri, "r");
    if (pfd != null) {
      final long fileSize = pfd.getStatSize();
      pfd.close();
      if (fileSize <= SMALL_IMAGE_SIZE_LIMIT) {
        InputStream is = cr.openInputStream(imageUri);
        try {
          result = isSmallImage(is);
        } finally {
          is.close();
        }
      }
    }

    smallImageCache.put(imageUri, result);
    return result;
  }

  public static Bitmap loadBitmap(Context context, Uri imageUri) {
    Object imageSrc = ImageUtils.resolveResourceId(imageUri, context);
    Bitmap bitmap = null;
    if (imageSrc instanceof Integer) {
      bitmap = BitmapFactory.decodeResource(context.getResources(), (Integer) imageSrc);
    }
    else {
      try {
        if (isSmallImageUri(imageUri, context) == false) {
          return null;
        }
        
        final ContentResolver cr = context.getContentResolver();
        InputStream is = cr.openInputStream(imageUri);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDensity = DisplayMetrics.DENSITY_HIGH;
        options.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
        options.inScaled = true;
        try {
          bitmap = BitmapFactory.decodeStream(is, null, options);
        } finally {
          is.close();
        }
      }
      catch (IOException e) {
        return bitmap;
      }
      catch (RuntimeException e) {
        return bitmap;
      }
    }
    return bitmap;
  }
  
  /**
   * Constructs a resource URI
   * @param existingPath path stored in a template
   * @return the URI
   */
  public static String resourceUri(String existingPath) {
    if (StringUtils.isBlank(existingPath)) {
      throw new IllegalArgumentException("Invalid image path: " + existingPath);
    }
    
    return "android.resource://org.elbetra.free/drawable/"+existingPath;
  }

  /**
   * Resolves a URI into a resource ID, mapped to a resource collection
   * @param uri the image URI, or null for the default image
   * @return the resource ID, or the URI itself for content URIs
   */
  public static Object resolveResourceId(Uri uri, Context context) {
    Object result; 
    if (uri == null) {
      result = DrawableRes.default_image;
    }
    else {
      String uriScheme = uri.getScheme();
      if ("content".equals(uriScheme)) {
        result = uri;
      }
      else if ("android.resource".equals(uriScheme)) {
        List<String> uriPathSegments = uri.getPathSegments();
        // URI structure: android.resource://[authority]/[resource collection]/[resource name]
        String collectionName = uriPathSegments.get(0);
        String resourceName = uriPathSegments.get(1);
        result = context.getResources().getIdentifier(resourceName, collectionName, context.getPackageName());
      }
      else {
        throw new IllegalArgumentException("Not supported Uri scheme: "+uriScheme);
      }
    }
    return result;
  }
}
