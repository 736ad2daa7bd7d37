/*
 * A serializable, cloneable node in a tree of message parts, holding type, text content, file
 * name, disposition, size, a parent link and a list of children. The stream, the delete and edit
 * flags and the underlying javax.mail Part are transient, so a deserialized copy has them null or
 * false. toList flattens the tree, and clearAttachmentStream uses it to drop the streams of
 * attachment parts. addChild does not set the child's parent, so callers must link both directions
 * themselves.
 */
package com.tortalia.model;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Part;

public class LocalPart implements Serializable, Cloneable{
	private int id;
	private String type;
	private StringBuilder textContent;
	/**
	 * Transient, so it is null after deserialization and must be set again before content is read.
	 */
	private transient InputStream stream;
	private String fileName;
	private String disposition;
	private int size;
	private LocalPart parent;
	/**
	 * Stays null until the first addChild or setChilds call, so readers must check for null.
	 */
	private List<LocalPart> childs;
	private transient boolean isDelete = false;
	private transient boolean isEdit = false;
	private transient Part realPart; 
	
	public boolean isDelete() {
		return isDelete;
	}

	public void setDelete(boolean isDelete) {
		this.isDelete = isDelete;
	}

	
	
	public Part getRealPart() {
		return realPart;
	}

	public void setRealPart(Part realPart) {
		this.realPart = realPart;
	}

	public boolean isEdit() {
		return isEdit;
	}

	public void setEdit(boolean isEdit) {
		this.isEdit = isEdit;
	}
	public int getId() {
		return id;
	}

	public void setId(int id) {
		System.out.println("flyingstone-localpart id=" + id);
		this.id = id;
	}
	public LocalPart getParent() {
		return parent;
	}

	public void setParent(LocalPart parent) {
		this.parent = parent;
	}

	public List<LocalPart> getChilds() {
		return childs;
	}

	public void setChilds(List<LocalPart> childs) {
		this.childs = childs;
	}
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		System.out.println("flyingstone-localpart type=" + type);
		this.type = type;
	}

	public StringBuilder getTextContent() {
		return textContent;
	}

	public void setTextContent(StringBuilder textContent) {
		// Calls toString on the argument, so passing null throws NullPointerException.
		System.out.println("flyingstone-localpart textContent=" + textContent.toString());
		this.textContent = textContent;
	}

	public InputStream getStream() {
		return stream;
	}

	public void setStream(InputStream stream) {
		this.stream = stream;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getDisposition() {
		return disposition;
	}

	public void setDisposition(String disposition) {
		System.out.println("flyingstone-localpart disposition=" + disposition);
		this.disposition = disposition;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void addChild(LocalPart bodyPart){
		if(null == childs){
			// Creates the list on first use, which keeps leaf parts with a null child list.
			childs = new ArrayList<LocalPart>();
		}
		childs.add(bodyPart);
	}
	
	@Override
	protected Object clone() throws CloneNotSupportedException {
		// shallow copy detached from the tree
		LocalPart localPart = (LocalPart) super.clone();
		// super.clone copies references, so the clone shares the textContent StringBuilder and the
		// stream with the original; appending text to one changes both.
		localPart.setParent(null);
		localPart.setChilds(null);
		return localPart;
	}
	
	@Override
	public String toString() {
		return "LocalPart [id=" + id + ", type=" + type + ", textContent=" + textContent + ", stream=" + stream
				+ ", fileName=" + fileName + ", disposition=" + disposition + "]";
	}
	
	public List<LocalPart> toList(){
		ArrayList<LocalPart> result = new ArrayList<LocalPart>();
		// Example: a root with children A (which has child A1) and B yields [root, A, A1, B].
		buildList(this, result);
		return result;
	}
	
	// depth-first, pre-order flattening of the part tree
	private void buildList(LocalPart localPart, List<LocalPart> list){
		// Guards against null parts placed in a child list.
		if(null == localPart){
			return;
		}
		list.add(localPart);
		List<LocalPart> childs = localPart.getChilds();
		if(null != childs){
			for (LocalPart tmp : childs) {
				buildList(tmp, list);
			}
		}
	}
	
	public void clearAttachmentStream(){
		List<LocalPart> list = toList();
		for (LocalPart localPart : list) {
			// Calling equalsIgnoreCase on the constant means a null disposition counts as no match
			// instead of throwing; inline parts keep their streams.
			if(Part.ATTACHMENT.equalsIgnoreCase(localPart.getDisposition())){
				localPart.setStream(null);
			}
		}
	}
}
