package org.selvarix.eca.common.rules;

/**
 * A rule: its id and its XML text.
 */
public class Rule {

	private String id;
	private String text;

	public Rule(String id, String text) {
		this.id = id;
		this.text = text;
	}

	public String getId() {
		return id;
	}

	public String getText() {
		return text;
	}
}
