package com.lorlebex.ckys.entity;

import java.io.Serializable;

/**
 * The comment text typed and the rating given for one goods line of an order.
 */
public class CommentEntity implements Serializable {
	private String content = "";
	private float score = 5;

	public CommentEntity() {
		super();
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public float getScore() {
		return score;
	}

	public void setScore(float score) {
		this.score = score;
	}
}
