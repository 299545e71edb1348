/*
 * Reads an XML notification file into a tree of model objects held by one shared instance: a
 * WydNotify root with a list of Notice entries, each given a Filter and a Message. parseTask loads
 * the whole file into memory and walks the pull-parser events, passing each recognised start tag
 * to a matching parse method that copies its attributes. The notice field links these steps,
 * because Filter and Message attach to the Notice parsed most recently, so each Notice tag must
 * come before its own Filter and Message tags. getWydNotify returns the result afterwards.
 */
package wyd.android.push.util;

import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

import wyd.android.push.model.Filter;
import wyd.android.push.model.Message;
import wyd.android.push.model.Notice;
import wyd.android.push.model.WydNotify;

public class NotifyParserUtil
{
	private static final String TAG = "NotifyParserUtil";
	
	/**
	 * Logs at info level under TAG; an empty string is not logged.
	 */
	private static final void printLog(String strContent)
	{
		if(strContent.length()>0)
		{
			Log.i(TAG, strContent);
		}
	}
	
	/**
	 * Format string type value to integer type value.
	 * @param strValue String type value to be formated.
	 * @return Integer value formated from the input string.
	 */
	private int getIntValue(String strValue)
	{
		// Throws NumberFormatException for text that is not a decimal int, such as "" or "3.5". No
		// parse method catches it, so it reaches the catch in parseTask, which then returns false.
		// For example, Priority="3" becomes 3.
		return Integer.parseInt(strValue);
	}
	
	// Constructor made private to seal the class.
	private NotifyParserUtil()
	{
	}
	
	// Hold a instance of WydNotify, which is the root node.
	private WydNotify wydNotify = null;
	
	/**
	 * Get the root node of notification xml.
	 * @return The root node (an object of WydNotify).
	 */
	public WydNotify getWydNotify()
	{
		// Null until a parse has read a WydNotify tag. After parseTask returns false, this may
		// hold a previous result or a partly built one.
		return this.wydNotify;
	}
	
	// Hold a instance of Notice, which is the 1st level node.
	private Notice notice = null;
	
	/**
	 * Eagerly created singleton; every caller shares its fields, so a later parse overwrites the
	 * result of an earlier one.
	 */
	private static final NotifyParserUtil instance = new NotifyParserUtil();
	
	public static NotifyParserUtil getInstance()
	{
		return instance;
	}

	/**
	 * Returns true when the whole document was walked without an exception. Returns false when the
	 * file is missing or any step throws, including a bad number in an attribute.
	 */
	public boolean parseTask(String strFilePath)
	{
		XmlPullParser xmlPullParser = Xml.newPullParser();
		try
		{
			printLog("FilePath: " + strFilePath);
			File file = new File(strFilePath);
			// This return happens before the fields are cleared, so the previous result stays
			// readable through getWydNotify.
			if(!file.exists())
			{
				return false;
			}
			
			FileInputStream fileInputStream = new FileInputStream(file);
			// available() is taken as the file length and sizes the buffer. An empty file gives 0
			// here and leads to the exception below, which the catch turns into false.
			int iFileSize = fileInputStream.available();
			printLog("FileSize: " + iFileSize);
			if(iFileSize <= 0)
			{
				fileInputStream.close();
				throw new RuntimeException("Unkown file size");
			}
			
			// File content to a byte array.
			byte[] buffer = new byte[iFileSize];
			// A single read call fills the buffer, and the file is closed before parsing starts,
			// so the parser works only on the in-memory bytes.
			fileInputStream.read(buffer);
			fileInputStream.close();
			
			// Clear notification instances.
			this.wydNotify = null;
			this.notice = null;
			
			// Set xml input
			InputStream inputStream = new ByteArrayInputStream(buffer);
			// The encoding is given as UTF-8 here rather than left for the parser to detect.
			xmlPullParser.setInput(inputStream, "UTF-8");
			printLog("InputEncoding: " + xmlPullParser.getInputEncoding());
			
			// Get start node
			int iEventType = xmlPullParser.getEventType();
			// Tags are matched by name at any depth, with no check of nesting. Unknown names are
			// ignored, and end tags are only logged.
			while (iEventType != XmlPullParser.END_DOCUMENT)
			{
				switch (iEventType)
				{
				case XmlPullParser.START_DOCUMENT:
					printLog("START_DOCUMENT: " + xmlPullParser.getName());
					break;
				case XmlPullParser.START_TAG:
					printLog("START_TAG: " + xmlPullParser.getName());
					
					if (xmlPullParser.getName().equals("WydNotify"))
					{
						// A second WydNotify tag replaces the root, which drops the notices
						// already gathered under the first one.
						parseRoot(xmlPullParser);
					}
					else if (xmlPullParser.getName().equals("Notice"))
					{
						parseNotice(xmlPullParser);
					}
					else if (xmlPullParser.getName().equals("Filter"))
					{
						parseFilter(xmlPullParser);
					}
					else if (xmlPullParser.getName().equals("Message"))
					{
						parseMessage(xmlPullParser);
					}
					
					break;
				case XmlPullParser.END_TAG:
					printLog("END_TAG: " + xmlPullParser.getName());
					
					break;
				case XmlPullParser.END_DOCUMENT:
					printLog("END_DOCUMENT: " + xmlPullParser.getName());
					
					break;
				default:
					break;
				}
				// Get next node
				iEventType = xmlPullParser.next();
			}

		}
		catch (Exception e)
		{
			// Any failure is printed and reported only as false; the fields are not reset here.
			e.printStackTrace();
			
			return false;
		}
		
		return true;
	}
	
	
	private void parseRoot(XmlPullParser xmlPullParser)
	{
		// A new root is built on each call. Attributes other than the four names below are
		// ignored, and Priority, StartDate and EndDate must parse as ints.
		this.wydNotify = new WydNotify();
		
		int iAttributeCount = xmlPullParser.getAttributeCount();
		printLog("AttributeCount: " + iAttributeCount);
		
		for (int i = 0; i < iAttributeCount; i++)
		{
			String strAttrName = xmlPullParser.getAttributeName(i);
			String strAttrValue = xmlPullParser.getAttributeValue(i);
			printLog(strAttrName + " = " + strAttrValue);
			
			if (strAttrName.equals("UniqueId"))
			{
				this.wydNotify.setUniqueId(strAttrValue);
			}
			else if (strAttrName.equals("Priority"))
			{
				this.wydNotify.setPriority(getIntValue(strAttrValue));
			}
			else if (strAttrName.equals("StartDate"))
			{
				this.wydNotify.setStartDate(getIntValue(strAttrValue));
			}
			else if (strAttrName.equals("EndDate"))
			{
				this.wydNotify.setEndDate(getIntValue(strAttrValue));
			}
		}
	}
	
	private void parseNotice(XmlPullParser xmlPullParser)
	{
		// The new Notice is stored in the notice field before it is filled, so later Filter and
		// Message tags attach to it. The root must already exist, because the notice is appended
		// to the root's list.
		this.notice = new Notice();
		
		int iAttributeCount = xmlPullParser.getAttributeCount();
		printLog("AttributeCount: " + iAttributeCount);
		
		for (int i = 0; i < iAttributeCount; i++)
		{
			String strAttrName = xmlPullParser.getAttributeName(i);
			String strAttrValue = xmlPullParser.getAttributeValue(i);
			printLog(strAttrName + " = " + strAttrValue);
			
			if (strAttrName.equals("Name"))
			{
				// Notice name
				this.notice.setName(strAttrValue);
			}
			else if (strAttrName.equals("Times"))
			{
				// Times, Interval, StartTime and EndTime must be decimal ints; otherwise
				// getIntValue throws and the whole parse returns false.
				this.notice.setTimes(getIntValue(strAttrValue));
			}
			else if (strAttrName.equals("Interval"))
			{
				this.notice.setInterval(getIntValue(strAttrValue));
			}
			else if (strAttrName.equals("StartTime"))
			{
				this.notice.setStartTime(getIntValue(strAttrValue));
			}
			else if (strAttrName.equals("EndTime"))
			{
				this.notice.setEndTime(getIntValue(strAttrValue));
			}
		}
		
		// Add notice to root node's notice list.
		this.wydNotify.getNoticeList().add(this.notice);
	}
	
	private void parseFilter(XmlPullParser xmlPullParser)
	{
		// A Filter is built from five string attributes and handed to the current notice. A second
		// Filter under the same notice is passed to setFilter again.
		Filter filter = new Filter();
		
		int iAttributeCount = xmlPullParser.getAttributeCount();
		printLog("AttributeCount: " + iAttributeCount);
		
		for (int i = 0; i < iAttributeCount; i++)
		{
			String strAttrName = xmlPullParser.getAttributeName(i);
			String strAttrValue = xmlPullParser.getAttributeValue(i);
			printLog(strAttrName + " = " + strAttrValue);
			
			if (strAttrName.equals("System"))
			{
				filter.setSystem(strAttrValue);
			}
			else if (strAttrName.equals("Platform"))
			{
				filter.setPlatform(strAttrValue);
			}
			else if (strAttrName.equals("DeviceId"))
			{
				filter.setDeviceId(strAttrValue);
			}
			else if (strAttrName.equals("AppName"))
			{
				filter.setAppName(strAttrValue);
			}
			else if (strAttrName.equals("AppVersion"))
			{
				filter.setAppVersion(strAttrValue);
			}
		}
		
		// Add filter to notice node.
		this.notice.setFilter(filter);
	}
	
	private void parseMessage(XmlPullParser xmlPullParser)
	{
		Message message = new Message();
		
		int iAttributeCount = xmlPullParser.getAttributeCount();
		printLog("AttributeCount: " + iAttributeCount);
		
		for (int i = 0; i < iAttributeCount; i++)
		{
			String strAttrName = xmlPullParser.getAttributeName(i);
			String strAttrValue = xmlPullParser.getAttributeValue(i);
			printLog(strAttrName + " = " + strAttrValue);
			
			if (strAttrName.equals("Title"))
			{
				message.setTitle(strAttrValue);
			}
			else if (strAttrName.equals("Content"))
			{
				message.setContent(strAttrValue);
			}
			else if (strAttrName.equals("Icon"))
			{
				// Icon is the only numeric attribute here: Icon="2" gives 2, while Icon="a" makes
				// parseTask return false.
				message.setIcon(getIntValue(strAttrValue));
			}
			else if (strAttrName.equals("Link"))
			{
				message.setLink(strAttrValue);
			}
		}
		
		// Add message to notice node.
		this.notice.setMessage(message);
	}
	
	/**
	 * Output the parsing result to the log.
	 */
	void checkResult()
	{
		// Logs the root first, then each notice with its filter and message. For any part that is
		// null, a marker is logged instead of reading from it.
		if (this.wydNotify != null)
		{
			printLog("RootNode");
			printLog("UniqueId: " + this.wydNotify.getUniqueId());
			printLog("Priority: " + this.wydNotify.getPriority());
			printLog("StartDate: " + this.wydNotify.getStartDate());
			printLog("EndDate: " + this.wydNotify.getEndDate());
			
			List<Notice> notices = this.wydNotify.getNoticeList();
			
			int iSize = notices.size();
			for (int i = 0; i < iSize; i++)
			{
				printLog("1st Node: " + i);
				
				Notice noticeTemp = null;
				noticeTemp = notices.get(i);
				if (noticeTemp != null)
				{
					printLog("Name: " + noticeTemp.getName());
					printLog("Times: " + noticeTemp.getTimes());
					printLog("Interval: " + noticeTemp.getInterval());
					printLog("StartTime: " + noticeTemp.getStartTime());
					printLog("EndTime: " + noticeTemp.getEndTime());
					
					printLog("2nd Node: filter");
					Filter filterTemp = null;
					filterTemp = noticeTemp.getFilter();
					if (filterTemp != null)
					{
						printLog("System: " + filterTemp.getSystem());
						printLog("Platform: " + filterTemp.getPlatform());
						printLog("DeviceId: " + filterTemp.getDeviceId());
						printLog("AppName: " + filterTemp.getAppName());
						printLog("AppVersion: " + filterTemp.getAppVersion());
					}
					else
					{
						printLog("filter is null");
					}
					
					printLog("2nd Node: message");
					Message messageTemp = null;
					messageTemp = noticeTemp.getMessage();
					if (messageTemp != null)
					{
						printLog("Title: " + messageTemp.getTitle());
						printLog("Content: " + messageTemp.getContent());
						printLog("Icon: " + messageTemp.getIcon());
						printLog("Link: " + messageTemp.getLink());
					}
					else
					{
						printLog("message is null");
					}
				}
				else
				{
					printLog("notice " + i + " is null");
				}
			}
			
		}
		else
		{
			printLog("wydNotify is null");
		}
	}
	
}
