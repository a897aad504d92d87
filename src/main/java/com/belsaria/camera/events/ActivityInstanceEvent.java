package com.belsaria.camera.events;

import com.belsaria.camera.activities.StreamActivity;

/**
 * Posted by StreamActivity once its stream has started, or failed to start
 */
public class ActivityInstanceEvent {

	private final StreamActivity instance;
	private final boolean streamStarted;

	public ActivityInstanceEvent(StreamActivity instance, boolean streamStarted) {
		this.instance = instance;
		this.streamStarted = streamStarted;
	}

	public StreamActivity getInstance() {
		return instance;
	}

	public boolean isStreamStarted() {
		return streamStarted;
	}
}
