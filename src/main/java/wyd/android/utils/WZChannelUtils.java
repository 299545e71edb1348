/*
 * Caches a TelephonyManager taken from the activity given to setActivity, then answers SIM and
 * operator queries through it; each getter returns an empty string or zero when no manager is
 * cached. checkOperator maps the SIM operator string onto the SIM_OPERATOR_* constants, and
 * isCanSendSMS combines that result with the system airplane-mode setting. The value behind
 * setOperator and getOperator is stored separately and is never set from checkOperator.
 * getMMIapChannel reads the mmiap.xml resource through getResFileContent and extracts the text of
 * its channel element. setActivity must run first, because isAirplaneMode and getMMIapChannel use
 * the stored activity directly.
 */
package wyd.android.utils;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class WZChannelUtils
{
	/**
	 * Values returned by checkOperator; UNKNOWN also covers a missing manager, an absent SIM and
	 * an operator string that cannot be read.
	 */
	public final static int SIM_OPERATOR_UNKNOWN = 0;
	public final static int SIM_OPERATOR_TELECOM = 1;	//电信
	public final static int SIM_OPERATOR_MOBLIE = 2;	//移动
	public final static int SIM_OPERATOR_UNICOM = 3;	//联通

	private static Activity m_activity = null;
	private static TelephonyManager m_telephonyManager = null;
	/**
	 * Changed only through setOperator; nothing in this class derives it from the SIM.
	 */
	private static int m_operator = SIM_OPERATOR_UNKNOWN;

	public static void setActivity(Activity activity)
	{
		m_activity = activity;
		initTelephonyManager();
	}

	private static void initTelephonyManager()
	{
		m_telephonyManager = (TelephonyManager)m_activity.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public static String getLine1Number()
	{
		// Every getter below falls back to an empty string or 0 only when setActivity has not run;
		// once a manager exists, the platform value is returned unchanged, even when it is null.
		if (m_telephonyManager != null)
		{
			return m_telephonyManager.getLine1Number();
		}
		return "";
	}

	public static String getNetworkOperator()
	{
		if (m_telephonyManager != null)
		{
			return m_telephonyManager.getNetworkOperator();
		}
		return "";
	}

	public static String getSimSerialNumber()
	{
		if (m_telephonyManager != null)
		{
			return m_telephonyManager.getSimSerialNumber();
		}
		return "";
	}

	public static int getSimState()
	{
		if (m_telephonyManager != null)
		{
			return m_telephonyManager.getSimState();
		}
		return 0;
	}

	public static String getSubscriberId()
	{
		if (m_telephonyManager != null)
		{
			return m_telephonyManager.getSubscriberId();
		}
		return "";
	}

	//判断运营商
	public static int checkOperator()
	{
		int retValue = SIM_OPERATOR_UNKNOWN;

		if (m_telephonyManager != null)
		{
			String operator = m_telephonyManager.getSimOperator();
			// The absent-SIM check comes before the operator string is examined, so a device
			// without a card reports UNKNOWN even if an operator string is present.
			if (m_telephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT)
			{
				System.out.println("无卡设备");
			}
			else if (operator != null)
			{
				System.out.println("checkOperator,operator=" + operator);

				// Codes are compared as whole strings, so any value outside the three lists,
				// including an empty string, falls through to UNKNOWN.
				if (operator.equals("46003") || operator.equals("46005"))
				{
					retValue = SIM_OPERATOR_TELECOM;
					System.out.println("中国电信运营商");
				}
				else if (operator.equals("46000") || operator.equals("46002") || operator.equals("46007"))
				{
					retValue = SIM_OPERATOR_MOBLIE;
					System.out.println("中国移动运营商");
				}
				else if (operator.equals("46001") || operator.equals("46006"))
				{
					retValue = SIM_OPERATOR_UNICOM;
					System.out.println("中国联通运营商");
				}
				else
				{
					System.out.println("未知运营商");
				}
			}
			else
			{
				System.out.println("无法获取运营商信息");
			}
		}

		return retValue;
	}

	//是否是飞行模式
	public static boolean isAirplaneMode()
	{
		int isAirplaneMode = Settings.System.getInt(m_activity.getContentResolver(),
				Settings.System.AIRPLANE_MODE_ON, 0);
		// Any stored value other than 1 counts as off, and 0 is used when the setting is missing.
		return (isAirplaneMode == 1) ? true : false;
	}

	//飞行模式下,电信,移动,联通可以发送短信,其他的不行
	public static boolean isCanSendSMS()
	{
		boolean retValue = false;

		// True only when airplane mode is on and checkOperator recognises the SIM; with airplane
		// mode off the result is false whatever the operator.
		if (!isAirplaneMode())
		{
			return false;
		}

		int simOperator = checkOperator();
		if (SIM_OPERATOR_UNICOM == simOperator
			|| SIM_OPERATOR_MOBLIE == simOperator
			|| SIM_OPERATOR_TELECOM == simOperator)
		{
			retValue = true;
		}

		return retValue;
	}

	public static void setOperator(int operator)
	{
		m_operator = operator;
	}

	public static int getOperator()
	{
		return m_operator;
	}

	public static String getResFileContent(String filename, Context context)
	{
		// Loaded as a classpath resource through the context's class loader; a missing resource
		// yields an empty string.
		InputStream is = context.getClass().getClassLoader().getResourceAsStream(filename);
		if (is == null)
			return "";
		StringBuilder builder = new StringBuilder();
		String line = "";
		BufferedReader brd = new BufferedReader(new InputStreamReader(is));

		try
		{
			// The loop stops as soon as ready() reports no buffered input, and lines are joined
			// without separators, so "a" and "b" on two lines become "ab".
			while (brd.ready())
			{
				line = brd.readLine();
				builder.append(line);
			}
			brd.close();
		} catch (IOException e)
		{
			// A read error discards everything read so far.
			return "";
		}
		return builder.toString();
	}

	public static String getMMIapChannel()
	{
		String retValue = "";
		String channleStr = getResFileContent("mmiap.xml", m_activity);
		try
		{
			// 1.得到工厂类实例对象
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// 2.通过工厂类实例对象创建解析器对象
			XmlPullParser parser = factory.newPullParser();
			// 3.设置xml文件编码，这时会调用解析器对象
			byte[] data = channleStr.getBytes();
			// The string is encoded with the platform default charset but declared to the parser
			// as UTF-8.
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			parser.setInput(bais, "utf-8");
			// 4.得到当前指向标签的类型
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT)
			{
				// 判断当前标签是否是指定标签,解析当前标签,判断指向标签的类型
				switch (event)
				{
					case XmlPullParser.START_TAG:
					{
						// 得到标签的名称
						String nodeName = parser.getName();
						// Each channel start tag overwrites retValue, so with several the last one
						// wins; with none the result stays empty.
						if ("channel".equals(nodeName))
						{
							// 获取当前指向标签之间的字符串
							retValue = parser.nextText();
						}
						break;
					}
					default:
						break;
				}
				// 移动到下一个标签后面
				event = parser.next();
			}
		} catch (XmlPullParserException e)
		{
			// Parse errors are only printed; any channel text found before the error is still
			// returned.
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return retValue;
	}
}
