/*
 * Extends ImageView to fetch an image over HTTP through HttpRequest.getData, decode it with Util's
 * bitmap options, record its height and report the outcome to an optional listener. The loadCore
 * methods download, decode and set the bitmap on the caller's thread; the asynchronous path
 * downloads and decodes in BitmapDownloaderTask's background step and sets the image, optionally
 * with rounded corners, in onPostExecute. The loaded flag is reset by each load and set only when
 * decoding yields a bitmap.
 */
package com.welvivan.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.welvivan.app.Util;
import com.welvivan.net.HttpRequest;

import java.io.InputStream;

public class WebImage extends ImageView{

	//===========================
	//피이벤트 델리게이트 선언
	//===========================
 	public interface WebImageListener {
 		void onLoadCompleted(WebImage image, boolean isLoaded);
 	}
	
	/**
	 * Told of each finished load attempt with this view and whether a bitmap was decoded; a null
	 * or empty source returns before any notice.
	 */
	public WebImageListener listener = null; 	
	
	private boolean loaded = false;
	private WebImage self =null;
	/**
	 * Pixel height of the last decoded bitmap; a failed load leaves it unchanged.
	 */
	public int WebImageHeight = 0;
	/**
	 * Set only by the four-argument load and honoured only by the asynchronous path.
	 */
	private boolean round = false;
	
	public WebImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isLoad() {
		return loaded;
	}
	
	public void setInvisible() {
		this.setVisibility(View.INVISIBLE);
	}
	public void setVisible() {
		this.setVisibility(View.VISIBLE);
	}
	
	public boolean load(String src) {
		
		self = this;
		return load(src, false);
	}

	/**
	 * Returns false only for a null or empty source; true means a load was started or run, not
	 * that it succeeded, which the listener and isLoad report.
	 */
	public boolean load(String src, boolean async) {
		boolean ret=false;
		
		if(src == null || src.compareTo("") == 0) {
			return ret;
		}
		
		self = this;
		loaded = false;
		if(async) {
			new BitmapDownloaderTask().execute(src, "");
		} else {
			loadCore(src);
		}
		
		ret = true;

		return ret;
	}
	
	public boolean load(String src, boolean async, boolean saveDB) {
		boolean ret=false;

		if(src == null || src.compareTo("") == 0) {
			return ret;
		}

		self = this;
		loaded = false;
		
		if(async) {
			if(saveDB) {
				new BitmapDownloaderTask().execute(src, "saveDB");
			} else {
				new BitmapDownloaderTask().execute(src, "");
			}
		} else {
			loadCore(src, saveDB);
		}
		
		ret = true;

		return ret;
	}
	
	public boolean load(String src, boolean async, boolean saveDB, boolean round) {
		this.round = round;

		// The inner result is discarded, so this returns true even for an empty source.
		load(src, async, saveDB);

		return true;
	}
	
	private synchronized boolean loadCore(String src) { 
		try {
			InputStream inputStream = HttpRequest.getData(getContext(), src, HttpRequest.Method.GET, null, false, false);
			
			if(inputStream != null) {
 				// When decoding works the stream is closed before setImageBitmap, otherwise in the
 				// check that follows, so both outcomes close it unless an exception comes first.
 				Bitmap image = BitmapFactory.decodeStream(inputStream, null, Util.getBitmapFactoryOption());
 			
 				if(image != null) {
 					WebImageHeight = image.getHeight();

					inputStream.close();
					inputStream = null;
	 				
					setImageBitmap(image);
					loaded = true;
 				} 
 				
				if(inputStream != null) {
					inputStream.close();
					inputStream = null;
				}
			}
 		} catch (Exception e) {
 			Log.d(this.getClass().getName(), e.toString());
 		}		
		
		// The listener runs even after an exception, with loaded still false.
		if(listener != null) {
			listener.onLoadCompleted(self, loaded);
		} 
		return true;
	} 
	
	private synchronized boolean loadCore(String src, boolean saveDB) { 
		try {
			InputStream inputStream=null;

			if(saveDB) {
				inputStream = HttpRequest.getData(getContext(), src, HttpRequest.Method.GET, null, true, true);
			} else {
				inputStream = HttpRequest.getData(getContext(), src, HttpRequest.Method.GET, null, false, false);
			}
			
			if(inputStream != null) {
 				Bitmap image = BitmapFactory.decodeStream(inputStream, null, Util.getBitmapFactoryOption());
 			
 				if(image != null) {
 					WebImageHeight = image.getHeight();

					inputStream.close();
					inputStream = null;
	 				
					setImageBitmap(image);
					loaded = true;
 				} 
 				
				if(inputStream != null) {
					inputStream.close();
					inputStream = null;
				}
			}
 		} catch (Exception e) {
 			Log.d(this.getClass().getName(), e.toString());
 		}		
		
		if(listener != null) {
			listener.onLoadCompleted(self, loaded);
		} 
		return true;
	} 

/* UIThread 반드시 필요함 */
    /* An async task to load an image from a URL */
 	class BitmapDownloaderTask extends AsyncTask<String, Void, Void> {
 		
 		/**
 		 * Decoded in doInBackground and read in onPostExecute; stays null when the download or
 		 * decoding fails.
 		 */
 		Bitmap bmp=null;
        @Override
        protected Void doInBackground(String... params) {
        	
        	
        	InputStream inputStream = null;
        	try {
    			// params[0] is the URL and params[1] the mode: "saveDB" selects the getData call
    			// whose last two arguments are true, anything else the call with them false.
    			if(params[1].compareTo("saveDB") != 0) {
    				inputStream = HttpRequest.getData(getContext(), params[0], HttpRequest.Method.GET, null, false, false);
    			} else {
    				inputStream = HttpRequest.getData(getContext(), params[0], HttpRequest.Method.GET, null, true, true);
    			}
    			
                if(inputStream != null) {
    				bmp = BitmapFactory.decodeStream(inputStream, null, Util.getBitmapFactoryOption());
    					
    					if(bmp != null) {
        					
    						WebImageHeight = bmp.getHeight();

    						inputStream.close();
    						inputStream = null;
        				
    						loaded = true;
    					}
    					
    					if(inputStream != null) {
    						inputStream.close();
    						inputStream = null;
    					}
                }
    		} catch (Exception e) {
    			e.printStackTrace();
    		}

            return null;
        }
              

        @Override
		protected void onPostExecute(Void v) {

        	// The 5 dp radius is converted to pixels first; when bmp is null, the rounding
        	// helper's catch hands back null.
        	if(round) {
        		setImageBitmap(getRoundedCornerBitmap(bmp, Util.dip2px(getContext(), 5)));
        	} else {
        		setImageBitmap(bmp);	
        	}
        	
        	if(listener != null) {
        		listener.onLoadCompleted(self, loaded);
        	} 

        }
        
    }
    
    /**
     * Paints an opaque rounded rectangle of the given corner radius on a transparent canvas the
     * size of the source, then draws the source with SRC_IN so its pixels survive only where the
     * rectangle was painted, clipping the corners. Any exception returns the source bitmap
     * unchanged.
     */
    private Bitmap getRoundedCornerBitmap( Bitmap bitmap, int pixels ) { 
    	Bitmap roundBitmap = null; 
    	try {
    		roundBitmap = Bitmap.createBitmap( bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888 ); 
    		Canvas canvas = new Canvas( roundBitmap ); 

    		final int color = 0xff424242; 
    		final Paint paint = new Paint(); 
    		final Rect rect = new Rect( 0, 0, bitmap.getWidth(), bitmap.getHeight() ); 
    		final RectF rectF = new RectF( rect ); 
    		
    		paint.setAntiAlias( true ); 
    		
    		canvas.drawARGB( 0, 0, 0, 0 ); 
    		paint.setColor( color ); 
    		
    		canvas.drawRoundRect( rectF, pixels, pixels, paint ); 
    		
    		paint.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.SRC_IN ) ); 
    		canvas.drawBitmap( bitmap, rect, rect, paint ); 

    	} catch (Exception e) {
    		roundBitmap=bitmap;
    	}
    	return roundBitmap;
    }
}
