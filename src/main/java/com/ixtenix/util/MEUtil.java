/*
 * Static helpers for a MIDP application: reading the device locale, keeping one value per
 * RecordStore, HTTP GET downloads of JSON text and images, image scaling, word wrapping and a
 * persistent random device id. Each RMS helper keeps its data in record 1; the put methods add
 * that record when the store is empty and overwrite it otherwise, and the get methods return null
 * for an empty store. The by-name write and read methods open the store, delegate to those helpers
 * and close it in finally, printing rather than throwing errors. downloadImageToDB passes the HTTP
 * stream straight into writeInputStreamToDB.
 */
package com.ixtenix.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class MEUtil {
	
	/*<------ Locale calls -------->*/
	public static String getLocale(){
		String lang = System.getProperty("microedition.locale");
		// The property may be absent, in which case null is returned; otherwise only the language
		// part is kept, so "en-US" becomes "en".
		if(lang != null && lang.length() > 2){
			lang = lang.substring(0, 2);
		}
		return lang;
	}
	
	/*<------ RMS calls -------->*/
	
	public static RecordStore openDB(String dbName) throws RecordStoreException {
		// Passing true creates the store if it is missing, so reading an unknown name through
		// these helpers leaves an empty store behind.
		return RecordStore.openRecordStore(dbName, true);
	}

	public static void deleteDB(String dbName){
		try {
			// A missing or still-open store makes this throw; the error is only printed.
			RecordStore.deleteRecordStore(dbName);
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	
	public static void writeStringToDB(String dbName, String str) {
	    RecordStore store = null;
	    try {
	    	store = openDB(dbName);
	    	putStringToDB(store, str);
	    } catch (Exception e) {
	      e.printStackTrace();
	    } finally {
	      try {
	        if (store != null) {
	        	store.closeRecordStore();
	        }
	      } catch (RecordStoreException e) {
	      }
	    }
	}
	
	public static void writeInputStreamToDB(String dbName, InputStream is) {
	    RecordStore store = null;
	    try {
	    	store = openDB(dbName);
	    	putInputStreamToDB(store, is);
	    } catch (Exception e) {
	      e.printStackTrace();
	    } finally {
	      try {
	        if (store != null) {
	        	store.closeRecordStore();
	        }
	      } catch (RecordStoreException e) {
	      }
	    }
	}
	
	/**
	 * Returns null both when anything fails and when the store has no record, so callers cannot
	 * tell the two apart.
	 */
	public static String readStringFromDB(String dbName) {
	    RecordStore store = null;
	    try {
	    	store = openDB(dbName);
	    	return getStringFromDB(store);
	    } catch (Exception e) {
	      e.printStackTrace();
	      return null;
	    } finally {
	      try {
	        if (store != null) {
	        	store.closeRecordStore();
	        }
	      } catch (RecordStoreException e) {
	      }
	    }
	}
	
	public static Image readImageFromDB(String dbName) {
	    RecordStore store = null;
	    try {
	    	store = openDB(dbName);
	    	// An empty store yields a null stream, so createImage fails and the catch returns
	    	// null.
	    	return Image.createImage(getInputStreamFromDB(store));
	    } catch (Exception e) {
	      e.printStackTrace();
	      return null;
	    } finally {
	      try {
	        if (store != null) {
	        	store.closeRecordStore();
	        }
	      } catch (RecordStoreException e) {
	      }
	    }
	}

	public static long getDBLastModified(String dbName) {
	    RecordStore store = null;
	    try {
	    	// Passing false keeps a missing store from being created; the resulting not-found
	    	// exception is a RecordStoreException and maps to 0.
	    	store = RecordStore.openRecordStore(dbName, false);
	    	return store.getLastModified();
	    } catch (RecordStoreException e) {
	    	//Record store not found
	    	return 0;
	    } finally {
	      try {
	        if (store != null) {
	        	store.closeRecordStore();
	        }
	      } catch (RecordStoreException e) {
	      }
	    }
	}
	
	/**
	 * Assumes the single record has ID 1, which is the ID the first addRecord gets in a new store.
	 */
	public static void putBytesToDB(RecordStore store, byte[] buff) throws RecordStoreException {
	    if (store.getNumRecords() == 0) {
	      store.addRecord(buff, 0, buff.length);
	    } else {
	      store.setRecord(1, buff, 0, buff.length);
	    }
	}
	
	public static void putInputStreamToDB(RecordStore store, InputStream in) throws IOException, RecordStoreException {
	    ByteArrayOutputStream os = new ByteArrayOutputStream();
	    int b = -1;
	    // Reads byte by byte to end of stream and buffers the whole body in memory before one
	    // write; the stream is left open for the caller.
	    while ((b = in.read()) != -1) {
	      os.write(b);
	    }
	    putBytesToDB(store, os.toByteArray());
	}
	
	public static void putStringToDB(RecordStore store, String string) throws IOException, RecordStoreException {
	    ByteArrayOutputStream os = new ByteArrayOutputStream();
	    DataOutputStream dos = new DataOutputStream(os);
	    // writeUTF adds a two-byte length prefix, which readUTF in getStringFromDB relies on; an
	    // encoded string over 65535 bytes throws instead.
	    dos.writeUTF(string);
	    putBytesToDB(store, os.toByteArray());
	}
	
	public static InputStream getInputStreamFromDB(RecordStore store) throws RecordStoreException {
	    if (store.getNumRecords() == 0) {
	      return null;
	    }
	    // Callers must handle the null returned above for an empty store.
	    return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
	}

	public static String getStringFromDB(RecordStore store) throws IOException, RecordStoreException {
	    InputStream is = getInputStreamFromDB(store);
	    if (is == null) {
	      return null;
	    }
	    DataInputStream dis = new DataInputStream(is);
	    return dis.readUTF();
	}

	
	/*<------ HTTP calls -------->*/
	public static String downloadJSON(String url, String auth){
		HttpConnection hc = null;
		InputStream is = null;
		try {
            // Returns the response body, or null on any failure, including status codes outside
            // 200–299.
            hc = (HttpConnection)Connector.open(url);
            
            hc.setRequestMethod("GET");
            
            hc.setRequestProperty("Content-type","application/json");
            hc.setRequestProperty("Accept","application/json");
            hc.setRequestProperty("Connection", "close");
            if (auth!=null) {
            	hc.setRequestProperty("Authorization", "Basic "+auth);
            }
            
            is = hc.openInputStream();
            int rc = hc.getResponseCode();
            if (rc<200 || rc>299) {
                throw new IOException("HTTP response code: " + rc);
            }
            
            // Decodes the body as UTF-8 one char at a time; the 1024 capacity is only a starting
            // size and the buffer grows as needed.
            InputStreamReader input = new InputStreamReader(is, "UTF-8");
            StringBuffer buff = new StringBuffer(1024);
            
            int ch = -1;
            while ((ch = input.read()) != -1) {
            	buff.append((char)ch);
            }
            
            return buff.toString();
        }
        catch (Exception e){
            e.printStackTrace();
            return null;
        }
        finally{
        	try{
	        	// The stream is closed before the connection; errors while closing are ignored.
	        	if(is!=null)
	        		is.close();
	        	if(hc!=null)
	        		hc.close();
        	}
        	catch (IOException e) {
			}
        }
	}
	
	/**
	 * Does nothing for a null or empty URL and accepts only status 200, unlike the 2xx range in
	 * downloadJSON. The raw bytes are stored without checking they decode as an image, and storage
	 * errors are printed inside writeInputStreamToDB.
	 */
	public static void downloadImageToDB(String url, String auth, String dbName){
		if(url == null || url.length() == 0)
			return;
		HttpConnection hc = null;
		InputStream is = null;
		try {
			System.out.println("DL Image To DB: "+url);
			hc = (HttpConnection)Connector.open(url);
            
            hc.setRequestMethod("GET");
            
            hc.setRequestProperty("Accept","image/png");
            hc.setRequestProperty("Connection", "close");
            if (auth!=null) {
            	hc.setRequestProperty("Authorization", "Basic "+auth);
            }
            
            is = hc.openInputStream();
            int rc = hc.getResponseCode();
            if (rc!=HttpConnection.HTTP_OK) {
                throw new IOException("HTTP response code: " + rc);
            }
            
            writeInputStreamToDB(dbName, is);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        finally{
        	try{
	        	if(is!=null)
	        		is.close();
	        	if(hc!=null)
	        		hc.close();
        	}
        	catch (IOException e) {
			}
        }
	}
	
	/**
	 * Returns null for an empty URL, a status other than 200, or data createImage cannot decode.
	 */
	public static Image downloadImage(String url, String auth){
		if(url == null || url.length() == 0)
			return null;
		HttpConnection hc = null;
		InputStream is = null;
		try {
			hc = (HttpConnection)Connector.open(url);
            
            hc.setRequestMethod("GET");
            
            hc.setRequestProperty("Accept","image/png");
            hc.setRequestProperty("Connection", "close");
            if (auth!=null) {
            	hc.setRequestProperty("Authorization", "Basic "+auth);
            }
            
            is = hc.openInputStream();
            int rc = hc.getResponseCode();
            if (rc!=HttpConnection.HTTP_OK) {
                throw new IOException("HTTP response code: " + rc);
            }
            System.out.println("DL Image: "+url+" - "+hc.getHeaderField("Content-type"));
            return Image.createImage(is);
        }
        catch (Exception e){
            e.printStackTrace();
            return null;
        }
        finally{
        	try{
	        	if(is!=null)
	        		is.close();
	        	if(hc!=null)
	        		hc.close();
        	}
        	catch (IOException e) {
			}
        }
	}
	
	/**
	 * Two-pass nearest-neighbour scaling: first columns into a w×ih image, then rows into w×h.
	 * Each pass clips to a one-pixel strip and offsets the whole source so the sampled column or
	 * row lands in that strip. w and h must be positive, and the mutable result has no
	 * transparency.
	 */
	public static Image resizeImage(Image img, int w, int h){
		int iw = img.getWidth();
		int ih = img.getHeight();
		
		Image middleImage = Image.createImage(w, ih);
		Graphics g = middleImage.getGraphics();
		
		// 16.16 fixed-point source step per destination pixel
		int xStep = (iw << 16) / w;
		// Starting half a step in samples the centre of each span, e.g. iw=100 and w=50 give xStep
		// 131072 (2.0), so column 0 takes source column 1 and column 1 takes column 3.
		int pos = xStep / 2;
		for (int x = 0; x < w; x++) {
			g.setClip(x, 0, 1, ih);
			g.drawImage(img, x - (pos >> 16), 0, Graphics.TOP | Graphics.LEFT);
			pos+=xStep;
		}
		
		Image resultImage = Image.createImage(w, h);
		g = resultImage.getGraphics();
		
		int yStep = (ih << 16) / h;
		pos = yStep/2;
		for (int y=0;y<h;y++){
			g.setClip(0, y, w, 1);
			g.drawImage(middleImage, 0, y - (pos >> 16), Graphics.TOP | Graphics.LEFT);
			pos += yStep;
		}
		return resultImage;
	}

	public static Image resizeImageAspectRatio(Image img, int w, int h){
		int iw = img.getWidth();
		int ih = img.getHeight();
		
		float wr = (float)w/h;
		float r = (float)iw/ih;
		// The box edge the source reaches first is kept, e.g. 200×100 into 50×50: wr=1, r=2, so
		// h=(100*50)/200=25 and the result is 50×25.
		if (r < wr) {
			w = (iw * h) / ih;
		}else{
			h = (ih * w) / iw;
		}
		return resizeImage(img, w, h);
	}

	public static Image createThumbnail(Image image, int width){
		int w = image.getWidth();
		int h = image.getHeight();
		// Height follows the source aspect ratio, so only the width is given.
		h = (width * h) / w;
		Image t = Image.createImage(width, h);
		Graphics g = t.getGraphics();
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < width; i++) {
				g.setClip(i, j, 1, 1);
				
				// Offsets the image so source pixel (i*w)/width lands at i, e.g. w=100, width=50,
				// i=10 samples column 20 and gives xi=-10. This costs one drawImage per target
				// pixel.
				int xi = i - (i * w)/width;
				// Uses image.getHeight() because h was overwritten with the target height above.
				int yi = j - (j * image.getHeight())/h;
				g.drawImage(image, xi, yi, Graphics.TOP | Graphics.LEFT);
			}
		}
		// Returns an immutable copy of the mutable drawing surface.
		return Image.createImage(t);
	}
	
	public static Image resizeTransparent(Image img, int w, int h) {
		// A zero dimension keeps the original size on that axis.
		if(w == 0)
			w = img.getWidth();
		if(h == 0)
			h = img.getHeight();
		
        int[] imageRGBData = new int[img.getWidth()*img.getHeight()];
        img.getRGB(imageRGBData, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
    
        int[] scaledRGBData = new int[w*h];

        int origW = img.getWidth(), origH = img.getHeight();

        for (int i=0; i<h; i++)
                for (int j=0; j<w; j++)
                        scaledRGBData[i*w+j] = imageRGBData[ (i*origH/h)*origW + (j*origW/w) ];

        return Image.createRGBImage( scaledRGBData, w, h, true);
	}
	
	/**
	 * Greedy wrap over a non-empty text: widths accumulate per char, and on overflow the line is
	 * cut at the last space (which is dropped), or else at n, just past the char that crossed the
	 * limit.
	 */
	public static Vector makeWordWrapArray(String text, Font font, int max_width){
		char c;
		int n = 0;
		int break_at = 0;
		int width = 0;
		int lineStart = 0;
		int lines = 0;
		Vector array = new Vector(4);
		int limit = text.length();
		char[] chars = text.toCharArray();
		
		do{
			c = chars[n];
			width += font.charWidth(c);
			if(c == ' ')
				break_at = n;
			n++;
			// Checked before the width test, so the final remainder becomes the last line however
			// wide it is.
			if(n	>= limit)
				break;
			if(width > max_width){
				if(break_at > lineStart){
					array.addElement(text.substring(lineStart, break_at));
					lineStart = break_at + 1;
				}else{
					array.addElement(text.substring(lineStart, n));
					lineStart = n;
				}
				// Measuring restarts at the new line start, so chars after the break are measured
				// again; a stale break_at fails the check above because lineStart is past it.
				n = lineStart;
				width = 0;
				lines++;
				// After 100 lines the rest of the text is dropped.
				if(lines>=100){
					return array;
				}
			}
		}
		while(true);
		
		array.addElement(text.substring(lineStart));
		return array;
	}

	public static String getDeviceIdentifier() {
		// Reads the random id kept in 'ID_RECORD_STORE', creating it on first
		// use, and returns its absolute value as a string.
		try {
			RecordStore recordStore = RecordStore.openRecordStore(
					"ID_RECORD_STORE", true);
			long id = 0;
			try {
				if (recordStore.getNumRecords() == 1) {
					byte[] data = recordStore.getRecord(1);
					for (int i = 0; i < data.length; ++i) {
						// Rebuilds the id big-endian from the stored bytes.
						id = (id << 8) | (data[i] & 0xff);
					}
				} else {
					final long value = new Random().nextLong();
					byte[] buf = new byte[8];
					long val = value;

					for (int i = 0; i < buf.length; ++i, val <<= 8) {
						// Takes the top byte while shifting left, storing the value most
						// significant byte first to match the decoding above.
						buf[i] = (byte) (val >> 56);
					}

					id = value;

					recordStore.addRecord(buf, 0, buf.length);
				}
			} finally {
				recordStore.closeRecordStore();
			}
			if (id < 0L) {
				id = -id;
			}

			return Long.toString(id);
		} catch (Exception e) {
			// Any failure yields the four-letter text "null" rather than a null reference.
			return "null";
		}
	}
	
}
