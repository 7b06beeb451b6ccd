/*
 * Gathers fields from annotation XML as SAX events arrive. startElement copies the attributes of a
 * Comment element and resets the text buffer, characters appends text, and endElement decodes HTML
 * entities in that text and stores it according to the tag name. Values stay on the handler after
 * the parse and are read through the getters. Each later Comment overwrites the single fields,
 * while X and Y texts keep adding to one list.
 */
package com.zalratec.globalfunc;

import android.text.Html;
import android.text.TextUtils;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLHandler extends DefaultHandler
{
	/**
	 * Text of the current element. It is recreated at each start tag, so it is null before the
	 * first startElement.
	 */
	private StringBuffer stringBuffer;
	private String strData = "";
	
	private String strPageNum="";
	private String strSelText="";
	private String strNotes="";
	private String strNoteID="";
	/**
	 * X and Y texts share one list, in the order their elements end, so pairing them depends on
	 * how the document orders them.
	 */
	private Vector PointXY = new Vector();
	private String strSelTextPos="";
	private String strLineWidth="";
	private String strColor="";
	private String strType="";
	
	//解析的时候遇到文档的结尾的时候会调用这个endDocument方法
	public void endDocument() throws SAXException 
	{
		super.endDocument();
	}

	//解析的时候遇到某一个标签的结尾的时候会调用这个endElement方法
	public void endElement(String uri, String localName, String qName)
	                       throws SAXException 
	{
		String str = stringBuffer.toString();
		//解析HTML转义字符，直到不再有可解析的转义字符
		while(str.contains("&"))
		{
			// Decoding repeats until nothing changes, so doubly escaped text such as &amp;lt;
			// becomes &lt; and then <. Html.fromHtml also interprets tags, which removes markup
			// from the text.
			String strDecoded = Html.fromHtml(str).toString();
			if(strDecoded.equals(str))
			{
				break;
			}
			str = strDecoded;
		}
		
		if(qName.equals("Comment"))
		{
			strData = str;
		}
		else if(qName.equals("X"))
		{
			PointXY.add(str);
		}
		else if(qName.equals("Y"))
		{
			PointXY.add(str);
		}
		else if(qName.equals("Notes"))
		{
			strNotes = str;
		}
		
		super.endElement(uri, localName, qName);
	}

	@Override
	public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException
	{
		if(qName.equals("Comment"))
		{
			// getValue returns null for a missing attribute, so these getters can return null
			// after a Comment that lacks it.
			strPageNum=attributes.getValue("PageNum");
			strSelText=attributes.getValue("SelText");
			strNoteID=attributes.getValue("NoteID");
			strSelTextPos=attributes.getValue("SelTextPos");
			strLineWidth=attributes.getValue("LineWidth");
			strColor=attributes.getValue("Color");
			strType=attributes.getValue("Type");
		}
		stringBuffer = new StringBuffer();
		super.startElement(uri, localName, qName, attributes);
	}

	//解析的时候遇到有内容的文本存储时会调用此函数
	public void characters(char[] ch, int start, int length) throws SAXException 
	{
		String str = new String(ch,start,length);
		//判断文本内容是否为空
		if (!TextUtils.isEmpty(str)) 
		{
			// One element's text may arrive across several calls; each piece is appended to the
			// buffer.
			stringBuffer.append(ch, start, length);
		} 
		
		super.characters(ch, start, length);
	}
	
	//得到页码
	public String getPageNum()
	{
		return strPageNum;
	}
	//得到该页码所需标注的文本
	public String getSelText()
	{
		return strSelText;
	}
	//总备注
	public String getData()
	{
		return strData;
	}
	public String getNotes()
	{
		return strNotes;
	}
	public String getNoteID()
	{
		return strNoteID;
	}
	public Vector getPointXY()
	{
		return PointXY;
	}
	public String getSelTextPos()
	{
		return strSelTextPos;
	}
	public String getLineWidth()
	{
		return strLineWidth;
	}
	public String getColor()
	{
		return strColor;
	}
	public String getType()
	{
		return strType;
	}
	
}
