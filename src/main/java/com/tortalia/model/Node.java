/*
 * Describes a tree node that exposes its children, its parent and its depth level, with children
 * typed as any Node subtype.
 */
package com.tortalia.model;

import java.util.List;

public interface Node {
	public List<? extends Node> getChilds();
	public Node getParent();
	public int getLevel();
}
