package com.welmerix.rubix.query.remote.flex;

/**
 * A TimeseriesResponse with the time in milliseconds the server took to serve it, sent when a REST
 * client asks for the additional information.
 */
public class TimeseriesResponseExtended extends TimeseriesResponse {

	private static final long serialVersionUID = 1L;

	private long timeTaken;

	public TimeseriesResponseExtended() {
	}

	public TimeseriesResponseExtended(TimeseriesResponse response, long timeTaken) {
		super(response.getResults(), response.getResponseDimensions(), response.getResponseMeasures(),
				response.getTimestamps());
		this.timeTaken = timeTaken;
	}

	public long getTimeTaken() {
		return timeTaken;
	}

	public void setTimeTaken(long timeTaken) {
		this.timeTaken = timeTaken;
	}

	@Override
	public String toString() {
		return "TimeseriesResponseExtended [timeTaken=" + timeTaken + ", " + super.toString() + "]";
	}
}
