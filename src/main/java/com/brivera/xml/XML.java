package com.brivera.xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * A small XML document: a tree of elements with attributes (XMLVariable) and text (XMLContent).
 * Names are kept as written (no namespace processing), so "gx:coord" and "xmlns" stay literal.
 * A missing or unreadable source leaves an empty root named "root"; a source that breaks midway
 * keeps what was read before the fault.
 */
public class XML {
	XMLElement root=new XMLElement(null,"root");
	
	XML(){
	}
	
	public XML(String path){
		try {
			FileInputStream in=new FileInputStream(path);
			Parse(in,null);
			in.close();
		} catch (Exception e) {
		}
	}
	
	public XML(InputStream in){
		Parse(in,null);
	}
	
	public static XML FromString(String text){
		XML x=new XML();
		x.Parse(null,new StringReader(text));
		return x;
	}
	
	// Text is gathered until the next tag; text of only white space (indentation) is dropped.
	void Parse(InputStream in,Reader r){
		XMLElement cur=null;
		StringBuilder text=new StringBuilder();
		try {
			XmlPullParser pp=XmlPullParserFactory.newInstance().newPullParser();
			if(r!=null)pp.setInput(r); else pp.setInput(in,null);
			for(int ev=pp.next();ev!=XmlPullParser.END_DOCUMENT;ev=pp.next()){
				if(ev==XmlPullParser.TEXT){
					text.append(pp.getText());
					continue;
				}
				if(cur!=null && text.toString().trim().length()>0)cur.AddContent(text.toString());
				text.setLength(0);
				if(ev==XmlPullParser.START_TAG){
					XMLElement e=new XMLElement(cur,pp.getName());
					for(int i=0;i<pp.getAttributeCount();i++)e.AddVariable(pp.getAttributeName(i),pp.getAttributeValue(i));
					if(cur==null)root=e; else cur.AddElement(e);
					cur=e;
				}
				if(ev==XmlPullParser.END_TAG)cur=cur.GetParent();
			}
		} catch (Exception e) {
		}
	}
	
	public XMLElement GetRootElement(){
		return root;
	}
	
	public void SetRootElement(XMLElement e){
		root=e;
	}
	
	public String Serialize(){
		StringBuilder sb=new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		root.Write(sb,"");
		return sb.append('\n').toString();
	}
	
	public void Save(String path){
		try {
			FileOutputStream out=new FileOutputStream(path);
			out.write(Serialize().getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
		}
	}
	
	// Escapes a value for a double-quoted attribute (also used for text). Line breaks and tabs are
	// written as character references so that parsers keep them.
	public static String XMLEncode(String s){
		return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;")
				.replace("\r","&#13;").replace("\n","&#10;").replace("\t","&#9;");
	}
	
	public static class XMLVariable {
		String name;
		String value;
		
		XMLVariable(String n,String v){
			name=n;
			value=v;
		}
		
		public String GetValue(){
			return value;
		}
		
		public void SetValue(String v){
			value=v;
		}
	}
	
	public static class XMLContent {
		String value;
		
		XMLContent(String v){
			value=v;
		}
		
		public String GetValue(){
			return value;
		}
	}
	
	public static class XMLElement {
		String name;
		XMLElement parent;
		ArrayList<XMLVariable> variables=new ArrayList<XMLVariable>(0);
		ArrayList<XMLContent> contents=new ArrayList<XMLContent>(0);
		ArrayList<XMLElement> children=new ArrayList<XMLElement>(0);
		
		// The new element is linked to parent but not added to it; parent.AddElement does that.
		public XMLElement(XMLElement parent,String name){
			this.parent=parent;
			this.name=name;
		}
		
		public String GetName(){
			return name;
		}
		
		public void SetName(String n){
			name=n;
		}
		
		public XMLElement GetParent(){
			return parent;
		}
		
		public List<XMLElement> GetChildren(){
			return children;
		}
		
		public int GetChildrenNum(){
			return children.size();
		}
		
		public void GetAllChildren(ArrayList<XMLElement> out){
			for(XMLElement e:children){
				out.add(e);
				e.GetAllChildren(out);
			}
		}
		
		public void AddElement(XMLElement e){
			e.parent=this;
			children.add(e);
		}
		
		public void RemoveElement(XMLElement e){
			children.remove(e);
		}
		
		public XMLElement Duplicate(XMLElement newParent){
			XMLElement d=new XMLElement(newParent,name);
			for(XMLVariable v:variables)d.AddVariable(v.name,v.value);
			for(XMLContent c:contents)d.AddContent(c.value);
			for(XMLElement e:children)d.children.add(e.Duplicate(d));
			return d;
		}
		
		// The middle argument is false at every call and changes nothing.
		public XMLElement FindElementZ(String n,boolean b,boolean create){
			for(XMLElement e:children)
				if(e.name.equals(n))return e;
			if(!create)return null;
			XMLElement e=new XMLElement(this,n);
			children.add(e);
			return e;
		}
		
		public XMLElement FindElementZ(String n,boolean create){
			return FindElementZ(n,false,create);
		}
		
		public XMLElement el(String n){
			return FindElementZ(n,false,true);
		}
		
		public XMLVariable FindVariableZ(String n,boolean b,boolean create){
			for(XMLVariable v:variables)
				if(v.name.equals(n))return v;
			if(!create)return null;
			XMLVariable v=new XMLVariable(n,"");
			variables.add(v);
			return v;
		}
		
		public XMLVariable FindVariableZ(String n,boolean create){
			return FindVariableZ(n,false,create);
		}
		
		public void AddVariable(String n,String v){
			variables.add(new XMLVariable(n,v));
		}
		
		public void SetValue(String n,String v){
			FindVariableZ(n,false,true).SetValue(v);
		}
		
		public void AddContent(String text){
			contents.add(new XMLContent(text));
		}
		
		public List<XMLContent> GetContents(){
			return contents;
		}
		
		public String GetContent(){
			StringBuilder sb=new StringBuilder();
			for(XMLContent c:contents)sb.append(c.value);
			return sb.toString();
		}
		
		// Children go on their own indented lines only when the element has no text, so reading
		// the file back gives the same contents.
		void Write(StringBuilder sb,String tab){
			sb.append('<').append(name);
			for(XMLVariable v:variables)sb.append(' ').append(v.name).append("=\"").append(XMLEncode(v.value)).append('"');
			if(children.isEmpty() && contents.isEmpty()){
				sb.append(" />");
				return;
			}
			sb.append('>');
			for(XMLContent c:contents)sb.append(XMLEncode(c.value));
			for(XMLElement e:children){
				if(contents.isEmpty())sb.append('\n').append(tab).append('\t');
				e.Write(sb,tab+"\t");
			}
			if(contents.isEmpty())sb.append('\n').append(tab);
			sb.append("</").append(name).append('>');
		}
	}
}
