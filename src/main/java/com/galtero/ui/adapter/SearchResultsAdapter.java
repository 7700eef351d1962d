/*
 * Fills search result rows with an issue name, matched text and a thumbnail, caching thumbnails as
 * JPEG blobs in the search_thumbs table keyed by picture URL. A cached blob is decoded directly on
 * the UI thread; on a miss, online results are downloaded in an AsyncTask and offline results are
 * read from the URL as a local file path, and either way the bitmap is scaled to the thumbnail
 * width and stored. The thumbnail view's tag holds the URL so a late download lands only on a row
 * still showing that result. shutdown empties the cache table.
 */
package com.galtero.ui.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtero.GalteRoApplication;
import com.galtero.SearchActivity;
import com.galtero.helper.BitmapHelper;
import com.galtero.origin.OnlineSearchResultsPresentation;
import com.cydador.landscapearchitectbusiness.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/*
 * Creates Views to show search results
 */
public class SearchResultsAdapter extends ArrayAdapter<OnlineSearchResultsPresentation.Search> {

    private final String   LOG_TAG = this.getClass().getName().toString();
    final String TAG = getClass().getCanonicalName();

    /**
     * Reassigned on each getView and also used by the background task's insert.
     */
    private SQLiteDatabase db;
    private int mViewId;

 /*
  * Ctor;
  *   @context    :   where to show results
  *   @viewId     :   resource to show single result
  *   @storage    :   structure with decoded search results
  */
   
    public SearchResultsAdapter(Context context, int viewId,
                            ArrayList<OnlineSearchResultsPresentation.Search> storage) {
        super(context, viewId, storage);
        mViewId = viewId;
    }
    
    /**
     * A null where clause deletes every row of the cache table.
     */
    public void shutdown() {
    	GalteRoApplication app = GalteRoApplication.getInstance();
        app.getDatabaseHelper().getWritableDB().delete("search_thumbs", null, null);
    }
    
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewWrapper viewwrapper = null;
        InputStream stream     =   null;
        Bitmap bm = null;

        OnlineSearchResultsPresentation.Search item = getItem(position);
        boolean inCacheFlag = false;

        GalteRoApplication app = GalteRoApplication.getInstance();
        db = app.getDatabaseHelper().getWritableDB();

        if (row == null) { 
            String ns = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater inflater =
            (LayoutInflater) getContext().getSystemService(ns);
            row = inflater.inflate(mViewId, null);
            viewwrapper = new ViewWrapper(row);
            row.setTag(viewwrapper);
        
        } else {
            viewwrapper = (ViewWrapper) row.getTag();
        }

        // Cleared first so a recycled row does not keep the previous result's thumbnail while this
        // one loads.
        viewwrapper.getThumbView().setImageBitmap(null);
        final String url = item.getPicUrl();
        viewwrapper.getThumbView().setTag(url);

	// A null URL skips the cache; otherwise the query reads the blob stored for that URL.
	Cursor c = (url == null) ? null : db.query("search_thumbs", new String[]{"data"},
	    "picurl=?", new String[]{url}, null, null, null);
	if(c != null) {
        	c.moveToFirst();    
    	        // Only exactly one matching row counts as a hit; zero or duplicate rows take the
    	        // miss path and insert again.
    	        if(c.getCount() == 1){
		    byte[] blobData = c.getBlob(0);
		    stream = new ByteArrayInputStream(blobData);
		    inCacheFlag = true;
		}
		c.close();
       }
     

  if (inCacheFlag == false) {
      if (item.isOfflineResult() == false ) {
        // The task copies its arguments into fields in doInBackground so onPostExecute can use
        // them; their order must match the execute call below.
        AsyncTask<Object, Object, Bitmap> r = new AsyncTask<Object, Object, Bitmap>() {
        private ViewWrapper viewWrapper;
        private String url;
        private int position;
	private boolean isCached;

         @Override  
         protected Bitmap doInBackground(Object... params) {
            InputStream stream = (InputStream) params[0];
            Bitmap bm = (Bitmap) params[1];
            viewWrapper  = (ViewWrapper) params[2];
            url = (String) params[3];
            position = (Integer) params[4];
            isCached = (Boolean) params[5];

            Bitmap bmp = bm;

            // A bad URL or failed connection leaves stream null; bm is passed in as null, so the
            // task then returns null and nothing is shown or cached.
            try {
                stream = new URL(url).openStream();
            } catch (MalformedURLException e) {
                Log.e(TAG, "Invalid thumb URL " + url);
            } catch (IOException e) {
                Log.e(TAG, "Cannot load thumb from " + url);
            }

           if (stream != null) {
                bm = BitmapFactory.decodeStream(stream);
		bmp = null;
		// The task runs only on a cache miss, so isCached is false here and the download is always
		// scaled to SearchActivity.THUMBNAIL_WIDTH.
		if(isCached){
		    bmp = bm;
		} else {
                    if (bm != null) {
                        bmp = BitmapHelper.fitWidth(bm, SearchActivity.THUMBNAIL_WIDTH);
 		       	bm.recycle();
		    }
		}
	    try {
                stream.close();
            } catch (java.io.IOException ignored0) {
            }
	}
               return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap bmp) { 
                if (bmp != null) {
                    // The row may have been recycled for another result while downloading; the
                    // image is set only if the view's tag still equals this URL, but it is cached
                    // either way.
                    if (url.equals(viewWrapper.getThumbView().getTag())) {
                        viewWrapper.getThumbView().setImageBitmap(bmp);
                    }
		    if(isCached == false){
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
		        // Stored as JPEG at quality 33, so later cache hits decode this smaller, lossy
		        // copy without rescaling.
		        bmp.compress(Bitmap.CompressFormat.JPEG, 33, baos);
                        try {
			    baos.flush();
			} catch (IOException weCant) {
			}

		        byte[] blobData = baos.toByteArray();
                    
			ContentValues cv = new ContentValues();
			cv.put("picurl", url);
			cv.put("data", blobData);
			 
			try {
		            // SQLiteDatabase.insert returns the new row id, or -1 on failure, which is
		            // only logged.
		            Long res = db.insert("search_thumbs", null, cv);
		            Log.v(LOG_TAG, "result of inserting = " + res);
			} catch (Exception e) {
		   	   e.printStackTrace();
			}

                        try {
			    baos.close();
			} catch (IOException weCant) {
                        }
		    }
                }
            }
	}; 
	r.execute(stream, bm, viewwrapper, url, position, inCacheFlag);
      } else {
          try {
	      // Offline results carry a local file path in the URL field; an unreadable file leaves
	      // stream null and the thumbnail empty.
	      if (url != null)
	          stream = new FileInputStream(url);
		} catch (IOException eaten) {
		}
	}
    }

	 // Runs synchronously for a cache hit or an offline file; only the file is scaled and then
	 // cached, while a hit is shown as decoded.
	 if(stream !=null){
            bm = BitmapFactory.decodeStream(stream);
            Bitmap bmp = null;
            if(inCacheFlag){
		bmp = bm;
            } else {
                if (bm != null) {
                    bmp = BitmapHelper.fitWidth(bm, SearchActivity.THUMBNAIL_WIDTH);
                    bm.recycle();
                }
	    }
            try {
                stream.close();
            } catch (java.io.IOException ignored10) { }
            if(bmp !=null){
                viewwrapper.getThumbView().setImageBitmap(bmp);
		// Offline thumbnails are cached under their file path just like downloaded ones.
		if(inCacheFlag == false){
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    bmp.compress(Bitmap.CompressFormat.JPEG, 33, baos);
		
                    try {
			baos.flush();
		    } catch (IOException weCant) {
		    }

		    byte[] blobData = baos.toByteArray();
                    
		    ContentValues cv = new ContentValues();
		    cv.put("picurl", url);
		    cv.put("data", blobData);
		    db.insert("search_thumbs", null, cv);
                    try {
		        baos.close();
		    } catch (IOException weCant) {
		    }
		}
            }
	}

        viewwrapper.getIssueNameView().setText(item.getIssueName());
        viewwrapper.getTextView().setText(item.getText());
        row.invalidate();
        return row;
    }

 /*
  * ViewWrapper lazily looks up the views of a single result: issue name, search text, thumbnail
  */
    public class ViewWrapper{

        private View mBase;
        private ImageView mThumb;
        private TextView mIssueName;
        private TextView mSearchText;

        public ViewWrapper(View base) {
            this.mBase = base;
        }

        /**
         * Each lookup calls findViewById once per row and reuses the result afterwards, since the
         * wrapper is kept as the row's tag.
         */
        public ImageView getThumbView() {
            if (mThumb == null) {
                mThumb = (ImageView) mBase.findViewById(R.id.search_thumb);
            }
            return mThumb;
        }

        public TextView getIssueNameView() {
            if (mIssueName == null) {
                mIssueName = (TextView) mBase.findViewById(R.id.search_issue);
            }
            return mIssueName;
        }

        public TextView getTextView() {
            if (mSearchText == null) {
                mSearchText = (TextView) mBase.findViewById(R.id.search_body);
            }
            return mSearchText;
        }
    }

}
