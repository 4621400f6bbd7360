/*
 * Mutable holder that pairs a topic's numeric id with its name and prints as the name alone.
 */
package com.sellarel.models;

public class Topic {

	private int _id;

	private String _topicName;

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public String get_topicName() {
		return _topicName;
	}

	public void set_topicName(String _topic) {
		this._topicName = _topic;
	}

	public String toString(){

		// Returns null if set_topicName was never called.
		return this._topicName;
	}
}
