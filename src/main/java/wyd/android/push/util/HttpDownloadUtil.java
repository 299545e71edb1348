/*
 * Fetches one URL with an HTTP GET on a worker thread, writes the response body to a fixed file
 * name inside a given directory, and reports each stage to a Handler. registerHandler must be
 * called before start for every message to be delivered, since sendMsg sends nothing while the
 * handler is null. run retries for about 15 seconds, creating a fresh client per attempt and
 * shutting it down in finally, until a response body has been read or an exception ends the loop.
 * It then finishes with one stop message carrying the byte count and the completion flag.
 */
package wyd.android.push.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.channels.FileLock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import wyd.android.push.model.CommonDefine;

/**
 * Downloads the URL into CommonDefine.NOTICEFILE on its own thread and reports progress to the
 * registered Handler: an attempt start, the size, bytes so far, and the end with a "complete" flag.
 */
public class HttpDownloadUtil extends Thread {

	private final static String TAG = "HttpDownloadUtil";
	private static final void printLog( String strContent ) { 
		if( strContent.length() > 0 ) Log.i(TAG,strContent);
	}

	private Handler msgHandler = null;
	public void registerHandler( Handler handler ) { msgHandler = handler; }
	/**
	 * Each of the four listed types puts iValue under MSGKEY_SIZE, and the stop type also adds
	 * isComplete. An unknown type is still sent, with only its what field set.
	 */
	private void sendMsg(int iType,int iValue ) {
    	if( msgHandler != null ) {
    		Message msg = new Message();
            msg.what = iType;
            switch( msg.what ) {
            case CommonDefine.MSGTYPE_HTTPDOWNLOAD_START:         
            	msg.getData().putInt( CommonDefine.MSGKEY_SIZE, iValue );
            	break;
            case CommonDefine.MSGTYPE_HTTPDOWNLOAD_FILESIZE:                
                msg.getData().putInt( CommonDefine.MSGKEY_SIZE, iValue );
            	break;
            case CommonDefine.MSGTYPE_HTTPDOWNLOAD_DOWNLOADSIZE:                
            	msg.getData().putInt( CommonDefine.MSGKEY_SIZE, iValue );
            	break;
            case CommonDefine.MSGTYPE_HTTPDOWNLOAD_STOP:                
            	msg.getData().putInt( CommonDefine.MSGKEY_SIZE, iValue );
            	msg.getData().putBoolean( CommonDefine.MSGKEY_COMPLETE, isComplete );            	
            	break;            	
            default:
            }    		
            msgHandler.sendMessage(msg); 
    	} 
    }

	/**
	 * Read chunk of 1 MiB (1048576 bytes), allocated once per response body.
	 */
	private final static int BUFSIZE = 1024*1024; 
	private File file;
	private HttpClient httpClient;
	private int iDownloadSize = 0;
	private int iFileSize = 0;
    private String strUrl = "";
    private boolean isStop = false;
    private boolean isComplete = false;
    
    
	/**
	 * The file argument is the directory: it is created with any missing parents when absent, and
	 * the download target is NOTICEFILE inside it.
	 */
	public HttpDownloadUtil( File file,String strUrl ) {
	    printLog( "FilePath: " + file.getPath() );

		if( !file.exists() ) file.mkdirs();
		this.file = new File(file, CommonDefine.NOTICEFILE );
		this.strUrl = strUrl;		
		iFileSize = iDownloadSize = 0;
	}

	public void run() {
		isStop = false;
		isComplete = false;
		long timeStart = System.currentTimeMillis();
    	// The deadline is checked only before an attempt starts, so a read already under way is
    	// not cut off at 15 seconds.
    	while( !isStop ) {
    		// Timeout over 15 seconds
    		if( System.currentTimeMillis() - timeStart > 15000 ) {
    			isStop = true;
    			continue;
    		}

    		FileOutputStream fileOutputStream = null;
    		try {
    			sendMsg(CommonDefine.MSGTYPE_HTTPDOWNLOAD_START, 0 );
    			
	    		httpClient = new DefaultHttpClient();
		    		
			    printLog( "URL: " + strUrl );
			    // With a 3.5 s sleep and a 15 s limit, attempts start near 0, 3.5, 7, 10.5 and 14
			    // s, so an empty URL yields five start messages before the stop.
			    if( strUrl.length() <= 0 ) {
			    	 // An empty URL sleeps and retries until the time limit; only a non-empty one
			    	 // reaches the request below.
			    	 sleep( 3500 ); 
			    	 continue;
			    }
			    
	    		long pingTime = System.currentTimeMillis();
		        HttpGet httpGet = new HttpGet(strUrl);
		        HttpResponse httpResp = httpClient.execute(httpGet);
		        int iStatus = httpResp.getStatusLine().getStatusCode();
		        printLog( "HttpResponseStatus: " + iStatus );
		        // Only 200 and 206 are read; any other status falls through without an exception,
		        // and the loop tries again at once until the deadline.
		        if( HttpStatus.SC_OK == iStatus || HttpStatus.SC_PARTIAL_CONTENT == iStatus ) {
		        	long timeBeginDL = System.currentTimeMillis();
		        	long timeUsed = timeBeginDL - pingTime;
		        	printLog( "Ping TimeUsed: " + timeUsed );
		        	
		        	HttpEntity entity = httpResp.getEntity();
		        	if( entity != null ) {
		        		// getContentLength returns -1 when the length is unknown; that is rejected
		        		// below and ends the loop through the catch block with no further attempt.
		        		iFileSize = (int)entity.getContentLength();
		        		if( iFileSize <= 0 ) throw new RuntimeException( "Unkown file size" );		        		
			            sendMsg(CommonDefine.MSGTYPE_HTTPDOWNLOAD_FILESIZE, iFileSize );
			            
		        		int iOffset = 0;
		        		InputStream inputStream = entity.getContent();	
		        		byte[] buffer = new byte[BUFSIZE];
		        		printLog("Start download from position: " + iDownloadSize);
		        		// 創建檔案:
		    			fileOutputStream = new FileOutputStream(file);
		                FileLock fileLock = fileOutputStream.getChannel().tryLock();
		                if (null == fileLock) printLog("The file was locked");
		                else { printLog("Locking the file"); printLog( "FileLock is Valid: " + fileLock.isValid() ); }		    		
		    			
		    			// Each pass writes what read returned, adds it to iDownloadSize and sends
		    			// the running total, so a 3 MiB body gives at least three progress
		    			// messages; the loop ends at end of stream.
		    			while((-1 != (iOffset = inputStream.read(buffer, 0, BUFSIZE))) && !isStop ) {
		    				fileOutputStream.write(buffer, 0, iOffset);
		    				iDownloadSize += iOffset;
		    				sendMsg(CommonDefine.MSGTYPE_HTTPDOWNLOAD_DOWNLOADSIZE, iDownloadSize );
			             }
			
		    			printLog("Download Finish: " + iDownloadSize + "/" + iFileSize);
		    			
		    			// Completion means the byte count equals Content-Length exactly; a short
		    			// stream is only logged and leaves isComplete false.
		    			if( iDownloadSize != iFileSize ) printLog("Download fail");
		    			else isComplete = true;
			            	
			            long timeEndDL = System.currentTimeMillis();
		    			timeUsed = timeEndDL - timeBeginDL;
		    			printLog( "Download TimeUsed: " + timeUsed );
		    			// Kilobytes over seconds: 2097152 bytes in 2000 ms gives 2048 / 2.0 =
		    			// 1024; a timeUsed of 0 divides by zero in float and logs Infinity or NaN
		    			// rather than throwing.
		    			printLog( "Download Speed: " + (iDownloadSize/1024.0f)/( timeUsed / 1000.0f  ) + " KByte/s" );
		    			
		    			if (fileLock != null) fileLock.release();
		                fileOutputStream.close();	
			            inputStream.close();
			            
			            // Once a body has been read, complete or short, no further attempt is
			            // made; only an empty URL, a non-2xx status or a missing entity leads to
			            // another pass.
			            isStop = true;
		        	}			        	
			        if (entity != null) entity.consumeContent();
		        }    			
    		} catch (Exception e) {
    			e.printStackTrace();
    			// Any exception ends the attempts; MSGTYPE_HTTPDOWNLOAD_STOP then reports the download
    			// incomplete. Closing the file stream also releases its lock; the response stream goes
    			// with the connection that the finally block shuts down.
    			if( fileOutputStream != null ) try { fileOutputStream.close(); } catch (Exception ignored) {}
    			break;
    		} finally {
            	// Runs on every path, including the continue after the sleep and the break from
            	// the catch block, so each attempt's client is shut down before the next one is
            	// created.
            	httpClient.getConnectionManager().shutdown(); 
    		}    		
    	}// End of while()
    	// Sent once after the loop, with the bytes counted and isComplete.
    	sendMsg( CommonDefine.MSGTYPE_HTTPDOWNLOAD_STOP ,iDownloadSize );    	
    }    	

		
}
