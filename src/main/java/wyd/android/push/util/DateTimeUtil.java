/*
 * Reads calendar fields from an epoch-millisecond instant and formats them as zero-padded date and
 * time strings, and parses "yyyy-MM-dd HH:mm:ss" text back into milliseconds. Each field getter
 * builds a fresh Calendar in the default time zone and treats zero or a negative value as the
 * current moment. The string builders pass one instant to those getters and pad each field. They
 * assemble the result in a single static StringBuffer, which each builder clears first and copies
 * out with toString before returning. getDateTimeString builds on getDateString and getTimeString,
 * and Test logs the output of most methods.
 */
package wyd.android.push.util;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimeUtil {

	private final static String TAG = "DateTimeUtil";
	private static final void printLog( String strContent ) { 
		if( strContent.length() > 0 ) Log.i(TAG,strContent);
	}

	
	/**
	 * Used by every call to getDateTime(String); the pattern has no millisecond field.
	 */
	private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Scratch buffer reused by every string builder; each one clears it with setLength(0) before
	 * appending, so the returned String is the only lasting result.
	 */
	private static StringBuffer stringBuffer = new StringBuffer();
	
	/**
	 * Private, so the class cannot be instantiated from outside and only its static methods are
	 * usable.
	 */
	private DateTimeUtil() {
	}
	
	//取得目前的時
	public static int getCurrentHour() { return getHour( 0 ); }
	/**
	 * Only a positive millis sets the calendar; 0 (what getCurrentHour passes) or a negative value
	 * leaves it at the moment Calendar.getInstance ran. Returns 0 to 23.
	 */
	public static int getHour( long millis ) {
		Calendar calendar = Calendar.getInstance();
		if( 0 < millis ) calendar.setTimeInMillis(millis);
		return calendar.get(Calendar.HOUR_OF_DAY); 
	}
	
	//取得目前的分
	public static int getCurrentMinute() { return getMinute( 0 ); }
	public static int getMinute( long millis ) { 
		Calendar calendar = Calendar.getInstance();
		if( 0 < millis ) calendar.setTimeInMillis(millis);		
		return calendar.get(Calendar.MINUTE);
	}
	
	//取得目前的秒
	public static int getCurrentSecond() { return getSecond( 0 ); }
	public static int getSecond(long millis) { 
		Calendar calendar = Calendar.getInstance(); 
		if( 0 < millis ) calendar.setTimeInMillis(millis);		
		return calendar.get(Calendar.SECOND); 
	}
	
	//取得目前的毫秒
	public static int getCurrentMillisecond() { return getMillisecond( 0 ); }
	public static int getMillisecond(long millis) {
		Calendar calendar = Calendar.getInstance(); 
		if( 0 < millis ) calendar.setTimeInMillis(millis);		
		return calendar.get(Calendar.MILLISECOND); 
	}


	//取得目前的年
	public static int getCurrentYear() { return getYear( 0 ); }
	public static int getYear( long millis ) { 
		Calendar calendar = Calendar.getInstance(); 
		if( 0 < millis ) calendar.setTimeInMillis( millis );
		return calendar.get(Calendar.YEAR); 
	}

	//取得目前的月
	public static int getCurrentMonth() { return getMonth( 0 ); }
	public static int getMonth( long millis ) { 
		Calendar calendar = Calendar.getInstance(); 
		if( 0 < millis ) calendar.setTimeInMillis(millis);
		// Calendar.MONTH is zero-based, so adding 1 gives 1 to 12; January reads as 0 and is
		// returned as 1.
		return (calendar.get(Calendar.MONTH) + 1); 
	}
	
	//取得目前的日
	public static int getCurrentDay() { return getDay( 0 ); }
	public static int getDay( long millis ) { 
		Calendar calendar = Calendar.getInstance(); 
		if( 0 < millis ) calendar.setTimeInMillis(millis);
		return calendar.get(Calendar.DAY_OF_MONTH); 
	}

	//取得現在時間: String("HHMMSS")
	public static String getCurrentTimeString() {
		stringBuffer.setLength(0);
		// One instant is captured and passed to every getter, so hour, minute and second all
		// describe the same moment rather than separate clock reads that could straddle a
		// rollover.
		Long millis = System.currentTimeMillis();
		
		String hour = ("0" + getHour(millis)); 
		// Keeps the last two characters of the "0"-prefixed value: 7 becomes "07" and stays "07",
		// while 12 becomes "012" and is cut to "12".
		hour = hour.substring( hour.length() -2 ); 
		String min = ("0" + getMinute(millis)); 
		min = min.substring( min.length() -2 ); 
		String sec = ("0" + getSecond(millis)); 
		sec = sec.substring( sec.length() -2 );
		
		stringBuffer.append( hour ).append( min ).append( sec );
		hour = null;
		min = null;
		sec = null;
		return stringBuffer.toString(); 
	}
	//取得指定時間: String("HH:MM:SS.SSS")
	public static String getTimeString( long millis ) {
		stringBuffer.setLength(0); 
		// Only 0 is replaced by now; a negative value passes through, and each getter then reads
		// its own current time.
		if( 0 ==  millis ) millis = System.currentTimeMillis();
		
		String hour = ("0" + getHour(millis)); 
		hour = hour.substring( hour.length() -2 ); 
		String min = ("0" + getMinute(millis)); 
		min = min.substring( min.length() -2 ); 
		String sec = ("0" + getSecond(millis)); 
		sec = sec.substring( sec.length() -2 );
		String millsec = ("00" + getMillisecond(millis));
		// Prefixing "00" and keeping three characters pads milliseconds: 5 gives "005", 45 gives
		// "0045" then "045", 123 gives "00123" then "123".
		millsec = millsec.substring( millsec.length() -3 );
		
		stringBuffer.append( hour ).append(":").append( min ).append(":").append( sec ).append(".").append( millsec );		
		hour = null;
		min = null;
		sec = null;
		millsec = null;
		return stringBuffer.toString(); 
	}
		
	//取得現在日期: String("YYYYMMDD)
	public static String getCurrentDateString() {
		stringBuffer.setLength(0);
		Long millis = System.currentTimeMillis();
		
		// The year is appended as it is, without padding.
		Integer year = getYear(millis);
		
		String month = ("0" + getMonth(millis)); 
		month = month.substring( month.length() -2 ); 
		String day = ("0" + getDay(millis)); 
		day = day.substring( day.length() -2 );
		
		stringBuffer.append( year ).append( month ).append( day);
		year = null;
		month = null;
		day = null;
		return stringBuffer.toString();
	}
	//取得指定日期: String("YYYY-MM-DD")
	public static String getDateString( long millis ) {
		stringBuffer.setLength(0);
		if( 0 ==  millis ) millis = System.currentTimeMillis();
		
		Integer year = getYear(millis);
		
		String month = ("0" + getMonth(millis)); 
		month = month.substring( month.length() -2 ); 
		String day = ("0" + getDay(millis)); 
		day = day.substring( day.length() -2 );
		
		stringBuffer.append( year ).append( "-" ).append( month ).append( "-" ).append( day);
		year = null;
		month = null;
		day = null;
		return stringBuffer.toString();
	}
	
	//取得現在日期時間字串: String("YYYY-MM-DD HH:MM:SS.SSS")
	public static String getDateTime() {
		stringBuffer.setLength(0);
		Long millis = System.currentTimeMillis();
		
		Integer year = getYear(millis);
		
		String month = ("0" + getMonth(millis)); 
		month = month.substring( month.length() -2 ); 
		String day = ("0" + getDay(millis)); 
		day = day.substring( day.length() -2 );
		String hour = ("0" + getHour(millis)); 
		hour = hour.substring( hour.length() -2 ); 
		String min = ("0" + getMinute(millis)); 
		min = min.substring( min.length() -2 ); 
		String sec = ("0" + getSecond(millis)); 
		sec = sec.substring( sec.length() -2 );
		String millsec = ("00" + getMillisecond(millis));
		millsec = millsec.substring( millsec.length() -3 );
		
		// Separators are appended either on their own or joined to a field; the result is
		// "YYYY-MM-DD HH:MM:SS.SSS", 23 characters for a four-digit year.
		stringBuffer.append( year ).append( "-" ).append( month ).append( "-" ).append( day+" " );
		stringBuffer.append( hour ).append( ":" ).append( min+":" ).append( sec+"." ).append( millsec );
		year = null;
		month = null;
		day = null;
		hour = null;
		min = null;
		sec = null;
		millsec = null;
		millis = null;
		return stringBuffer.toString(); 
	}
	//取得指定日期時間字串: String("YYYY-MM-DD HH:MM:SS")
	public static String getDateTimeString( long millis ) {
		// Both helpers replace 0 with the current time on their own. The joined text is
		// "YYYY-MM-DD HH:MM:SS.SSS" held in its own String; the refill below keeps all but its
		// last 4 characters, dropping ".SSS" so 23 characters become 19.
		String date = getDateString(millis) + " " + getTimeString(millis); 
		// getDateString/getTimeString fill the shared buffer, so clear it afterwards
		stringBuffer.setLength(0);
		stringBuffer.append( date.substring( 0,
											date.length() - 4 ) );
		date = null;
		return stringBuffer.toString(); 
	}

	//字串日期轉換成TimeMillis
	public static long getDateTime( String strMillis ) {
		// Null, empty or whitespace-only input returns 0 without parsing.
		if( strMillis == null || strMillis.trim().length() == 0 ) {
			strMillis = null;
			return 0;
		}
		try {
			// DateFormat.parse(String) needs only a leading match, so trailing text such as ".123"
			// is ignored. Any failure prints the stack trace and returns 0, the same value as
			// blank input.
			Date date = simpleDateFormat.parse(strMillis);
	    	strMillis = null;
	    	return date.getTime();
	    }
	    catch(Exception e){
	      	e.printStackTrace();
	      	return 0;
	    }
	}
	
	
	/**
	 * Logs each getter and formatter for the current time; the hand-built string has unpadded
	 * fields and a millisecond part, and is passed to getDateTime(String) to log what the parser
	 * makes of it.
	 */
	public static void Test() {
		int iCurYear = getCurrentYear();
		int iCurMonth = getCurrentMonth();
		int iCurDay = getCurrentDay();	
		int iHour = getCurrentHour();
		int iMinute = getCurrentMinute();
		int iSecond = getCurrentSecond();
		int iMillisecond = getCurrentMillisecond();		
		String strDateTime = new StringBuilder()
		.append(iCurYear )
		.append("-")
		.append(iCurMonth )
		.append("-")
		.append(iCurDay )
		.append(" ")
		.append(iHour)
		.append(":")
		.append(iMinute)
		.append(":")
		.append(iSecond )
		.append(".")
		.append(iMillisecond ).toString();
		printLog( "CurDateTime1: " + strDateTime  );
	    printLog( "getDateTime1: " + getDateTime() );
	    printLog( "getDateTime2: " + getDateTime(strDateTime) );
		
		long lMillis = System.currentTimeMillis() ;
	    printLog( "Millis: " + lMillis );
	    
	    String strMillis = getDateString(lMillis);
	    printLog( "getDateString: " + strMillis  );
	    printLog( "getTimeString: " + getTimeString(lMillis)  );
	    
	    // This pass reads every field from one captured instant, unlike the getCurrent* calls
	    // above, which each read the clock separately.
	    iCurYear = getYear(lMillis);
	    iCurMonth = getMonth(lMillis);
		iCurDay = getDay(lMillis);	
		iHour = getHour(lMillis);
		iMinute = getMinute(lMillis);
		iSecond = getSecond(lMillis);
		iMillisecond = getMillisecond(lMillis);		
		printLog( new StringBuilder()
		.append("CurDateTime2: ")
		.append(iCurYear )
		.append("-")
		.append(iCurMonth )
		.append("-")
		.append(iCurDay )
		.append(" ")
		.append(iHour)
		.append(":")
		.append(iMinute)
		.append(":")
		.append(iSecond )
		.append(".")
		.append(iMillisecond ).toString() );

	    printLog( "CurDateString: " + getCurrentDateString() );
	    printLog( "CurTimeString: " + getCurrentTimeString() );
	    
	}
	
	
	
}
