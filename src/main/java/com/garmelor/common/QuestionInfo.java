/*
 * Immutable pair of a help question and its answer text, both set in the constructor.
 */
package com.garmelor.common;

/**
 * 常见问题：问题与解答
 */
public class QuestionInfo {
	private String title;
	private String content;

	public QuestionInfo(String title, String content) {
		this.title = title;
		this.content = content;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}
}
