/*
 * Parses XML strings with dom4j and reads the text of the first node that matches an XPath
 * expression, using readers set to skip external entities and external DTD loading. Every parsing
 * method builds its own reader through newSAXReader, so no parser state is shared between calls.
 */
package cn.id5.gboss.util;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class XMLUtils {

	// 禁止解析外部实体和外部DTD
	private static final String[][] SAFE_FEATURES = {
		{"http://xml.org/sax/features/external-general-entities", "false"},
		{"http://xml.org/sax/features/external-parameter-entities", "false"},
		{"http://apache.org/xml/features/nonvalidating/load-external-dtd", "false"}
	};
	
	/**
	 * Each feature is set on its own, so a parser that rejects one still gets the rest, and the
	 * reader is returned even if none could be applied.
	 */
	private static SAXReader newSAXReader(){
		SAXReader sax = new SAXReader();
		for (String[] feature : SAFE_FEATURES) {
			try {
				sax.setFeature(feature[0], Boolean.parseBoolean(feature[1]));
			} catch (SAXException e) {
				// 解析器不支持该特性时忽略
			}
		}
		return sax;
	}
	
	public static Document getDocument(String xml)throws DocumentException{
		Document document = null; 
		SAXReader sax = newSAXReader();//创建一个SAXReader对象
        document = sax.read(new StringReader(xml));
        return document;
	}
	
	public static String getObjByXPath(Document doc,String key)throws DocumentException{
		Node node = doc.selectSingleNode(key);
		// If nothing matches, selectSingleNode yields null and this call throws
		// NullPointerException, not DocumentException.
		return node.getText();
	}
	
	public static String getObjByXPath(String xml,String key)throws DocumentException{
		Document document = null; 
		SAXReader sax = newSAXReader();//创建一个SAXReader对象
		document = sax.read(new StringReader(xml));
		Node node = document.selectSingleNode(key);
		return node.getText();
	}
	
	public static String getObjStatusDemo(String xml) throws DocumentException{
		Document document = null; 
		SAXReader sax = newSAXReader();//创建一个SAXReader对象
        document = sax.read(new StringReader(xml));
        // Matches a status element at any depth below any message element, taking the first one in
        // document order.
        Node node = document.selectSingleNode("//message//status");
        // A missing status is reported as a DocumentException, unlike the getObjByXPath methods.
        if (node == null) {
            throw new DocumentException("未找到message下的status");
        }
        return node.getText();
	}
	
}
