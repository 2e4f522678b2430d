package com.lorlebex.ckys.entity;

import java.io.Serializable;

/**
 * The comment text typed for one goods line of an order.
 */
public class CommentEntity implements Serializable {
	private String content = "";

	public CommentEntity() {
		super();
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
