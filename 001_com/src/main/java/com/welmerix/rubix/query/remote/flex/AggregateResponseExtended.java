package com.welmerix.rubix.query.remote.flex;

/**
 * A AggregateResponse with the time in milliseconds the server took to serve it, sent when a REST
 * client asks for the additional information.
 */
public class AggregateResponseExtended extends AggregateResponse {

	private static final long serialVersionUID = 1L;

	private long timeTaken;

	public AggregateResponseExtended() {
	}

	public AggregateResponseExtended(AggregateResponse response, long timeTaken) {
		super(response.getResults(), response.getResponseDimensions(), response.getResponseMeasures(),
				response.getTotalRecords());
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
		return "AggregateResponseExtended [timeTaken=" + timeTaken + ", " + super.toString() + "]";
	}
}
