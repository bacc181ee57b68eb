package com.cylanix.agibrowserdroid.Helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Downloads an image into the app's images folder, reusing an already stored copy when there is one,
 * and hands the decoded bitmap to the callback.
 */
public class AsyncImageDownloader extends AsyncTask<Uri, Integer, Long> {
    /**
     * Set in doInBackground only from a stored copy; after a fresh download it stays null until
     * onPostExecute decodes the saved file.
     */
    private Bitmap resultBitmap;
    private Uri downloadUri;
    private Context context;
    private AsyncCallback asyncCallback;

    /**
     * Returns the image uri for this
     */
    public String getImageUri() {
        return downloadUri.toString();
    }

    /**
     * Returns image when task completes
     */
    @Override
    protected void onPostExecute(Long result) {
        File imagesFolder = context.getDir("images", Context.MODE_PRIVATE);

        // After a fresh download the bitmap is still null, so the file just written is decoded
        // here on the UI thread.
        if (resultBitmap == null) {
            resultBitmap = BitmapFactory.decodeFile(imagesFolder + File.separator + downloadUri.getLastPathSegment());
        }

        // The callback fires only when a bitmap could be decoded; a failed download produces no
        // callback at all.
        if (resultBitmap != null) {
            Log.d(this.getClass().getName(), downloadUri.getLastPathSegment() + " downloaded.");
            asyncCallback.OnAsyncCallback(this, resultBitmap);
        }
    }

        /**
         * Downloads the passed image on a separate thread
         */
        protected Long doInBackground(Uri... params) {
            try {
                // Only the first uri is used; getImageUri and onPostExecute rely on downloadUri
                // being set here.
                downloadUri = params[0];
                String fileName = downloadUri.getLastPathSegment();
                File imagesFolder = context.getDir("images", Context.MODE_PRIVATE);

                // Try the copy already stored on disk
                resultBitmap = BitmapFactory.decodeFile(imagesFolder + File.separator + fileName);

                // Download only if no stored copy could be decoded.
                if (resultBitmap != null) {
                    return 0L;
                }

                URL url = new URL(downloadUri.toString());
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();
                InputStream in = urlConnection.getInputStream(); //Input stream
                // The file is named after the last path segment, so two uris ending in the same
                // name share one stored copy.
                OutputStream out = new FileOutputStream(imagesFolder + File.separator + downloadUri.getLastPathSegment());

                byte[] b = new byte[1024];
                int count;
                while ((count = in.read(b)) > 0) {
                    out.write(b, 0, count);
                }

                in.close();
                out.close();
            } catch (MalformedURLException mue) {
                mue.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            return 0L;
        }

        /**
         * Sets up this async task with a callback
         */
        public AsyncImageDownloader(AsyncCallback asyncCallback, Context context) {
            this.context = context;
            this.asyncCallback = asyncCallback;
        }
}
