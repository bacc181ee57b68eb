/*
 * Holds one entry of a navigation tree: its display and query data, its children, and a parent
 * kept both as an id and as a link. Only addChild sets the link, so nodes built from flat records
 * carry just parentId until they are attached. findNodeById searches the subtree under a node, and
 * AppNavigationTree uses it from its root.
 */
package com.cylanix.agibrowserdroid.navigation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/*
 ******************************************************************************
 * A node of the navigation tree.
 ******************************************************************************
 */
public class Node {
	
	private int id;
	private String title;
	private String pageType;
	private String description;
	private String icon;
	private String background;
	private String query;
	private List<Node> children;
	private Node parent;
	/**
	 * Public as well as exposed through accessors, and never derived from parent, so it is not
	 * kept in step with the link.
	 */
	public int parentId;
	
	public int getId() {
		return id;
	}
	public String getTitle() {
		return title;
	}
	public String getPageType() {
		return pageType;
	}
	public String getDescription() {
		return description;
	}
	public String getIcon() {
		return icon;
	}
	public String getBackground() {
		return background;
	}
	public String getQuery() {
		return query;
	}
	public List<Node> getChildren() {
		return children;
	}

	
	public int getParentId() {
		return parentId;
	}
	
	public Node getParent() {
		return parent;
	}

	public void setId(int id) {
		this.id = id;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setPageType(String pageType) {
		this.pageType = pageType;
	}
	public void setQuery(String query) {
		this.query = query;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public void setBackground(String background) {
		this.background = background;
	}
	/**
	 * Takes the list as given without setting each child's parent link, unlike addChild.
	 */
	public void setChildren(List<Node> children) {
		this.children = children;
	}
	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public void setParent(Node parent) {
		this.parent = parent;
	}

	public Node() {
		this.children = new ArrayList<Node>();
	}
	
	public Node(String title) {
		this.children = new ArrayList<Node>();
		this.title = title;
	}
	
	/**
	 * The parent is given by its id, not linked: getParent() stays null until a parent node adds it. The children list
	 * starts empty.
	 */
	public Node(int id, String title, String background, String icon, String pageType, String dataQuery, int parentId) {
		this.id = id;
		this.title = title;
		this.background = background;
		this.icon = icon;
		this.pageType = pageType;
		this.query = dataQuery;
		this.children = new ArrayList<Node>();
		this.parentId = parentId;
		
	}
	
	public void addChild(Node node) {
		node.setParent(this);
		this.children.add(node);
	}
	
	/**
	 * Depth-first: this node is returned if it matches; otherwise each child's id is tested before
	 * the search descends into that child, and the first hit ends the loop. Example: root 1 with
	 * children 2 (holding 5) and 3, looking for 3: child 2 fails, its subtree returns null, then
	 * child 3 matches. Returns null when nothing in the subtree matches; with duplicate ids the
	 * first in this order wins.
	 */
	public Node findNodeById(int nodeId) {
		Node result = this;
		if(this.id != nodeId) {
			result = null;
			Iterator<Node> it = this.children.iterator();
			while(it.hasNext()) {
				Node child = it.next();
				if(child.getId() == nodeId) {
					return child;
				} else {
					result = child.findNodeById(nodeId);
					if(result != null) break;
				}
			}
		}
		return result;
	}
}
